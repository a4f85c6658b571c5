/*
 * Wraps the user and health-log DAOs behind one class, adds two derived health figures, and
 * converts the whole database to and from a JSON backup. Most methods forward straight to a DAO:
 * the Flow-returning ones stream query results, while the suspend ones run a single call. Export
 * walks every user, fetches that user's logs with a separate query, and nests them under the user.
 * Import reverses this, inserting each user first so its newly generated ID can be stamped on that
 * user's logs.
 */
package com.dordatro.healthdiary.data

import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

class HealthRepository(
    private val userDao: UserDao,
    private val healthLogDao: HealthLogDao
) {
    // ── User operations ──────────────────────────────────────────────────────

    fun getAllUsers(): Flow<List<User>> = userDao.getAllUsers()

    suspend fun getUserById(userId: Long): User? = userDao.getUserById(userId)

    /**
     * Returns the ID the DAO reports for the inserted row; importFromJson relies on this value to
     * link logs to their user.
     */
    suspend fun insertUser(user: User): Long = userDao.insertUser(user)

    suspend fun updateUser(user: User) = userDao.updateUser(user)

    suspend fun deleteUser(user: User) = userDao.deleteUser(user)

    suspend fun getUserCount(): Int = userDao.getUserCount()

    // ── HealthLog operations ─────────────────────────────────────────────────

    fun getLogsForUser(userId: Long): Flow<List<HealthLog>> =
        healthLogDao.getLogsForUser(userId)

    fun getLogsForUserInRange(userId: Long, start: Long, end: Long): Flow<List<HealthLog>> =
        healthLogDao.getLogsForUserInRange(userId, start, end)

    suspend fun getLogById(logId: Long): HealthLog? = healthLogDao.getLogById(logId)

    suspend fun getLatestLogForUser(userId: Long): HealthLog? =
        healthLogDao.getLatestLogForUser(userId)

    /**
     * Returns null rather than zero when the DAO finds no glucose values, which
     * calculateEstimatedA1c uses to signal missing data.
     */
    suspend fun getAverageGlucose(userId: Long, start: Long, end: Long): Double? =
        healthLogDao.getAverageGlucose(userId, start, end)

    suspend fun insertLog(log: HealthLog): Long = healthLogDao.insertLog(log)

    suspend fun updateLog(log: HealthLog) = healthLogDao.updateLog(log)

    suspend fun deleteLog(log: HealthLog) = healthLogDao.deleteLog(log)

    suspend fun deleteAllLogsForUser(userId: Long) = healthLogDao.deleteAllLogsForUser(userId)

    // ── Statistics ───────────────────────────────────────────────────────────

    /**
     * Estimates A1c from average blood glucose over the specified time period.
     *
     * Formula: A1c = (Avg_Glucose + 46.7) / 28.7
     *
     * @return Estimated A1c as a Double, or null if no glucose data available.
     */
    suspend fun calculateEstimatedA1c(userId: Long, start: Long, end: Long): Double? {
        // With no average there is nothing to estimate, so null passes straight through to the
        // caller.
        val avgGlucose = getAverageGlucose(userId, start, end) ?: return null
        // Example: an average of 154 gives (154 + 46.7) / 28.7 = 200.7 / 28.7 ≈ 6.99.
        return (avgGlucose + 46.7) / 28.7
    }

    /**
     * Calculates BMI from weight (lbs) and height (inches).
     *
     * Formula: BMI = (703 × weight_lbs) / height_inches²
     *
     * @return BMI as a Double, or null if height is unset or zero.
     */
    fun calculateBmi(weightLbs: Float?, heightInches: Float?): Double? {
        // Rejecting zero or negative height avoids dividing by zero or producing a meaningless
        // value.
        if (weightLbs == null || heightInches == null || heightInches <= 0f) return null
        // Example: 150 lbs at 65 inches gives 105450 / 4225 ≈ 24.96.
        return (703.0 * weightLbs) / (heightInches * heightInches)
    }

    // ── JSON Import / Export ─────────────────────────────────────────────────

    /**
     * Serializes all users and their full health log history to a JSON string.
     */
    suspend fun exportAllToJson(): String {
        // Uses one-shot DAO reads instead of the Flow variants, so export captures a single
        // snapshot and then completes.
        val allUsers = userDao.getAllUsersOnce()
        val root = JSONObject()
        val usersArray = JSONArray()

        for (user in allUsers) {
            val userObj = JSONObject().apply {
                put("userId", user.userId)
                put("name", user.name)
                // JSONObject.NULL writes an explicit null, so the key is still present and
                // importFromJson's isNull check reads it back as null.
                put("heightInches", user.heightInches ?: JSONObject.NULL)
                put("createdAt", user.createdAt)
            }
            val logsArray = JSONArray()
            for (log in healthLogDao.getLogsForUserOnce(user.userId)) {
                logsArray.put(JSONObject().apply {
                    put("logId", log.logId)
                    put("userId", log.userId)
                    put("timestamp", log.timestamp)
                    put("bloodPressureSys", log.bloodPressureSys ?: JSONObject.NULL)
                    put("bloodPressureDia", log.bloodPressureDia ?: JSONObject.NULL)
                    put("pulseRate", log.pulseRate ?: JSONObject.NULL)
                    put("oxygenSaturation", log.oxygenSaturation ?: JSONObject.NULL)
                    // The Float is widened to Double before storing, so binary precision can show
                    // up, e.g. 150.1f is written as about 150.10000610351562.
                    put("weight", log.weight?.toDouble() ?: JSONObject.NULL)
                    put("bloodGlucose", log.bloodGlucose ?: JSONObject.NULL)
                })
            }
            userObj.put("logs", logsArray)
            usersArray.put(userObj)
        }

        // Import does not read this version field or exportedAt; only the users array matters
        // there.
        root.put("version", 2)
        root.put("exportedAt", System.currentTimeMillis())
        root.put("users", usersArray)
        // The argument 2 pretty-prints the JSON with two-space indentation.
        return root.toString(2)
    }

    /**
     * Imports users and health logs from a JSON string produced by [exportAllToJson].
     * Each imported user is inserted as a new record with fresh auto-generated IDs,
     * preserving all health history.
     */
    suspend fun importFromJson(json: String) {
        // Malformed JSON or a missing users array makes org.json throw a JSONException out of this
        // method.
        val root = JSONObject(json)
        val usersArray = root.getJSONArray("users")

        for (i in 0 until usersArray.length()) {
            val userObj = usersArray.getJSONObject(i)
            // The exported userId and logId values are ignored, so importing the same file twice
            // creates duplicate users rather than overwriting existing ones.
            val newUserId = userDao.insertUser(
                User(
                    name = userObj.getString("name"),
                    heightInches = if (userObj.isNull("heightInches")) null
                                   else userObj.getDouble("heightInches").toFloat(),
                    createdAt = userObj.optLong("createdAt", System.currentTimeMillis())
                )
            )

            // A user with no logs array is still kept; only the log loop is skipped.
            val logsArray = userObj.optJSONArray("logs") ?: continue
            for (j in 0 until logsArray.length()) {
                val logObj = logsArray.getJSONObject(j)
                healthLogDao.insertLog(HealthLog(
                    userId = newUserId,
                    timestamp = logObj.getLong("timestamp"),
                    bloodPressureSys = if (logObj.isNull("bloodPressureSys")) null
                                       else logObj.getInt("bloodPressureSys"),
                    bloodPressureDia = if (logObj.isNull("bloodPressureDia")) null
                                       else logObj.getInt("bloodPressureDia"),
                    pulseRate = if (logObj.isNull("pulseRate")) null
                                else logObj.getInt("pulseRate"),
                    oxygenSaturation = if (logObj.isNull("oxygenSaturation")) null
                                       else logObj.getInt("oxygenSaturation"),
                    weight = if (logObj.isNull("weight")) null
                             else logObj.getDouble("weight").toFloat(),
                    bloodGlucose = if (logObj.isNull("bloodGlucose")) null
                                   else logObj.getInt("bloodGlucose")
                ))
            }
        }
    }
}
