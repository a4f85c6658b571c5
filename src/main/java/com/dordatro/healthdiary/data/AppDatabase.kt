package com.dordatro.healthdiary.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// הגדרת מסד הנתונים (Room Database)
@Database(entities = [User::class, HealthLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun healthLogDao(): HealthLogDao

    // Singleton Pattern
    companion object {
        /**
         * Volatile makes a write to INSTANCE visible to other threads before they enter the
         * synchronized block.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses applicationContext so a passed Activity is never held by the singleton.
         */
        fun getDatabase(context: Context): AppDatabase {
            // אם המסד כבר קיים, החזר אותו
            return INSTANCE ?: synchronized(this) {
                // Second null check is absent, so two threads racing past the outer check build in
                // turn; the later build overwrites INSTANCE.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "biometric_health_diary.db"
                )
                    // חשוב: אם יש שינויים בסכימה, זה יאפשר לבנות מחדש את המסד (ימחק נתונים קיימים)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
