package com.dordatro.healthdiary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// --- Data Models (טבלאות מסד הנתונים) ---

@Entity(tableName = "health_logs")
data class HealthLog(
    @PrimaryKey(autoGenerate = true)
    val logId: Long = 0,
    val userId: Long, // מזהה המשתמש (User)
    val timestamp: Long,

    // שדות ביומטריים - ערכי Int ו-Float עבור האינדיקטורים השונים
    val bloodPressureSys: Int? = null, // סיסטולי
    val bloodPressureDia: Int? = null, // דיאסטולי
    val pulseRate: Int? = null,        // דופק (BPM)
    val oxygenSaturation: Int? = null, // אחוז חמצן בדם (%)
    val weight: Float? = null,         // משקל
    val bloodGlucose: Int? = null      // גלוקוז בדם
)
