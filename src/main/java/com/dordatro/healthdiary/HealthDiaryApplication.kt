/*
 * Gives the process one lazily built database and one repository wrapping its user and health-log
 * DAOs.
 */
package com.dordatro.healthdiary

import android.app.Application
import com.dordatro.healthdiary.data.AppDatabase
import com.dordatro.healthdiary.data.HealthRepository

// הגדרת ה-Application
class HealthDiaryApplication : Application() {

    // יצירת DB ו-Repository בצורת Lazy
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }
    /**
     * Reading repository first also builds database.
     */
    val repository: HealthRepository by lazy {
        HealthRepository(database.userDao(), database.healthLogDao())
    }
}
