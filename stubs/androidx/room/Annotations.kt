// Stand-in for Room's annotations (androidx.room is not served from Maven Central); the real work is
// done on android.database.sqlite by RoomDatabase.kt and DaoHandler.kt.
package androidx.room

import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME)
annotation class Database(val entities: Array<KClass<*>>, val version: Int, val exportSchema: Boolean = true)

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME)
annotation class Entity(val tableName: String = "")

/** On a constructor `val` this lands on the backing field, which is what DaoHandler.kt reads. */
@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey(val autoGenerate: Boolean = false)

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME)
annotation class Dao

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class Insert(val onConflict: Int = OnConflictStrategy.ABORT)

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class Update

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class Delete

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class Query(val value: String)

object OnConflictStrategy {
    /** A duplicate primary key makes the insert throw. */
    const val ABORT = 3
    /** A duplicate primary key replaces the existing row. */
    const val REPLACE = 1
}
