package com.dordatro.healthdiary.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface HealthLogDao {
    // INSERT & UPDATE
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: HealthLog): Long

    /**
     * Matches by logId; a log with no matching row changes nothing.
     */
    @Update
    suspend fun updateLog(log: HealthLog)

    @Delete
    suspend fun deleteLog(log: HealthLog)
    
    // משיכת כל הלוגים של משתמש, ממוינים לפי זמן
    @Query("SELECT * FROM health_logs WHERE userId = :userId ORDER BY timestamp DESC")
    fun getLogsForUser(userId: Long): Flow<List<HealthLog>>
    
    // קריאה חד-פעמית לכל הלוגים של משתמש
    @Query("SELECT * FROM health_logs WHERE userId = :userId ORDER BY timestamp DESC")
    suspend fun getLogsForUserOnce(userId: Long): List<HealthLog>

    // משיכת לוגים בטווח תאריכים מסוים
    @Query("SELECT * FROM health_logs WHERE userId = :userId AND timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp ASC")
    fun getLogsForUserInRange(userId: Long, startTime: Long, endTime: Long): Flow<List<HealthLog>>

    // חישוב ממוצע סוכר (Glucose)
    @Query("SELECT AVG(bloodGlucose) FROM health_logs WHERE userId = :userId AND timestamp BETWEEN :startTime AND :endTime AND bloodGlucose IS NOT NULL")
    suspend fun getAverageGlucose(userId: Long, startTime: Long, endTime: Long): Double?

    // משיכת רשומה ספציפית
    @Query("SELECT * FROM health_logs WHERE logId = :logId")
    suspend fun getLogById(logId: Long): HealthLog?
    
    // משיכת הרשומה האחרונה
    @Query("SELECT * FROM health_logs WHERE userId = :userId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestLogForUser(userId: Long): HealthLog?

    // מחיקת כל הנתונים של משתמש
    @Query("DELETE FROM health_logs WHERE userId = :userId")
    suspend fun deleteAllLogsForUser(userId: Long)
}
