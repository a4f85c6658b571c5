// Stand-in for Room's entry point (androidx.room is not served from Maven Central); the database it
// builds does the real work on android.database.sqlite.
package androidx.room

import android.content.Context

object Room {
    fun <T : RoomDatabase> databaseBuilder(context: Context, klass: Class<T>, name: String): RoomDatabase.Builder<T> =
        RoomDatabase.Builder(context, klass, name)
}
