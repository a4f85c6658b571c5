package com.dordatro.healthdiary.data

import android.database.sqlite.SQLiteConstraintException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** HealthRepository over the app's AppDatabase, built the way HealthDiaryApplication builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HealthRepositoryTest {
    private lateinit var database: AppDatabase
    private lateinit var repo: HealthRepository

    @Before
    fun setUp() {
        resetSingleton() // each Robolectric test has a new application, so no database may carry over
        database = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        repo = HealthRepository(database.userDao(), database.healthLogDao())
    }

    @After
    fun tearDown() {
        database.close()
        resetSingleton()
    }

    private fun resetSingleton() =
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    @Test
    fun usersAreStoredListedByNameUpdatedAndDeleted() = runBlocking {
        val bobId = repo.insertUser(User(name = "Bob", heightInches = 70f, createdAt = 1L))
        val annId = repo.insertUser(User(name = "Ann"))
        assertNotEquals(bobId, annId)
        assertEquals(listOf("Ann", "Bob"), repo.getAllUsers().first().map { it.name })
        assertEquals(2, repo.getUserCount())
        val bob = repo.getUserById(bobId)!!
        assertEquals(User(bobId, "Bob", 70f, 1L), bob)
        // Inserting a user whose id exists fails (no conflict strategy) and changes nothing.
        assertTrue(runCatching { repo.insertUser(bob.copy(name = "Dup")) }.exceptionOrNull() is SQLiteConstraintException)

        repo.updateUser(bob.copy(heightInches = 72f))
        assertEquals(72f, repo.getUserById(bobId)!!.heightInches)
        repo.deleteUser(bob)
        assertNull(repo.getUserById(bobId))
        assertEquals(listOf("Ann"), repo.getAllUsers().first().map { it.name })
    }

    @Test
    fun logsAreStoredNewestFirstReadByRangeUpdatedAndDeleted() = runBlocking {
        val ann = repo.insertUser(User(name = "Ann"))
        val other = repo.insertUser(User(name = "Other"))
        val ids = listOf(100L, 300L, 200L).map { repo.insertLog(HealthLog(userId = ann, timestamp = it, pulseRate = 60)) }
        repo.insertLog(HealthLog(userId = other, timestamp = 150))
        assertEquals(listOf(300L, 200L, 100L), repo.getLogsForUser(ann).first().map { it.timestamp })
        assertEquals(ids[1], repo.getLatestLogForUser(ann)!!.logId)
        // Range bounds are inclusive, oldest first, and only the given user's logs.
        assertEquals(listOf(100L, 200L), repo.getLogsForUserInRange(ann, 100, 200).first().map { it.timestamp })

        val log = repo.getLogById(ids[0])!!
        repo.updateLog(log.copy(pulseRate = 72, weight = 150.5f))
        assertEquals(log.copy(pulseRate = 72, weight = 150.5f), repo.getLogById(ids[0]))
        repo.updateLog(log.copy(logId = 999)) // no such row: nothing changes
        assertNull(repo.getLogById(999))
        repo.insertLog(log.copy(pulseRate = 80)) // insertLog replaces a log with the same id
        assertEquals(80, repo.getLogById(ids[0])!!.pulseRate)

        repo.deleteLog(repo.getLogById(ids[1])!!)
        assertEquals(listOf(200L, 100L), repo.getLogsForUser(ann).first().map { it.timestamp })
        repo.deleteAllLogsForUser(ann)
        assertTrue(repo.getLogsForUser(ann).first().isEmpty())
        assertEquals(1, repo.getLogsForUser(other).first().size)
    }

    @Test
    fun averageGlucoseEstimatedA1cAndBmi() = runBlocking {
        val ann = repo.insertUser(User(name = "Ann"))
        repo.insertLog(HealthLog(userId = ann, timestamp = 10, pulseRate = 70))
        assertNull(repo.getAverageGlucose(ann, 0, 1000))
        assertNull(repo.calculateEstimatedA1c(ann, 0, 1000))

        repo.insertLog(HealthLog(userId = ann, timestamp = 20, bloodGlucose = 140))
        repo.insertLog(HealthLog(userId = ann, timestamp = 30, bloodGlucose = 168))
        repo.insertLog(HealthLog(userId = ann, timestamp = 5000, bloodGlucose = 400)) // outside the range
        assertEquals(154.0, repo.getAverageGlucose(ann, 0, 1000)!!, 1e-9)
        assertEquals((154 + 46.7) / 28.7, repo.calculateEstimatedA1c(ann, 0, 1000)!!, 1e-9)

        assertEquals(703.0 * 180 / (70 * 70), repo.calculateBmi(180f, 70f)!!, 1e-9)
        assertNull(repo.calculateBmi(180f, null))
        assertNull(repo.calculateBmi(180f, 0f))
    }

    @Test
    fun logFlowEmitsAgainAfterAnInsert() = runBlocking {
        val ann = repo.insertUser(User(name = "Ann"))
        val seen = Channel<List<HealthLog>>(Channel.UNLIMITED)
        val job = launch { repo.getLogsForUser(ann).collect { seen.send(it) } }
        assertEquals(0, withTimeout(5_000) { seen.receive() }.size)
        repo.insertLog(HealthLog(userId = ann, timestamp = 1, pulseRate = 65))
        assertEquals(listOf(65), withTimeout(5_000) { seen.receive() }.map { it.pulseRate })
        job.cancel()
    }

    @Test
    fun jsonExportThenImportAddsNewUsersWithTheSameLogs() = runBlocking {
        val ann = repo.insertUser(User(name = "Ann", heightInches = 65.5f, createdAt = 42))
        repo.insertLog(HealthLog(userId = ann, timestamp = 1000, bloodPressureSys = 120, bloodPressureDia = 80, weight = 150.5f, bloodGlucose = 99))
        repo.insertLog(HealthLog(userId = ann, timestamp = 2000, oxygenSaturation = 97))

        repo.importFromJson(repo.exportAllToJson())
        val copy = repo.getAllUsers().first().single { it.userId != ann }
        assertEquals(User(copy.userId, "Ann", 65.5f, 42), copy)
        fun content(userId: Long) = runBlocking { repo.getLogsForUser(userId).first().map { it.copy(logId = 0, userId = 0) } }
        assertEquals(content(ann), content(copy.userId))
        assertEquals(2, content(copy.userId).size)

        // Input without "users" throws before inserting anything.
        assertTrue(runCatching { repo.importFromJson("""{"version": 2}""") }.exceptionOrNull() is JSONException)
        assertEquals(2, repo.getUserCount())
    }
}
