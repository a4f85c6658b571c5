// Stand-in for Room's RoomDatabase (androidx.room is not served from Maven Central), doing the real
// work on android.database.sqlite: one SQLiteOpenHelper file per database name, tables from the
// @Entity classes, DAOs as java.lang.reflect.Proxy instances (DaoHandler.kt).
package androidx.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import net.bytebuddy.ByteBuddy
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers.isAbstract

abstract class RoomDatabase {
    internal lateinit var helper: SQLiteOpenHelper
    internal lateinit var tables: Map<Class<*>, EntityTable>
    /** Per table name, a counter bumped after every write; Flow queries re-run when it changes. */
    internal lateinit var changes: Map<String, MutableStateFlow<Int>>
    private val daos = HashMap<Class<*>, Any>()

    internal fun dao(type: Class<*>): Any = synchronized(daos) {
        daos.getOrPut(type) { Proxy.newProxyInstance(type.classLoader, arrayOf(type), DaoHandler(this)) }
    }

    open fun close() = helper.close()

    class Builder<T : RoomDatabase>(private val context: Context, private val klass: Class<T>, private val name: String) {
        private var destructive = false

        fun fallbackToDestructiveMigration(): Builder<T> = apply { destructive = true }

        fun build(): T {
            val spec = requireNotNull(klass.getAnnotation(Database::class.java)) { "$klass lacks @Database" }
            // Subclass of the abstract database whose abstract DAO getters return DAO proxies; its class
            // loader wraps klass's own (Robolectric's sandbox loader under test).
            val impl = ByteBuddy().subclass(klass)
                .method(isAbstract<MethodDescription>())
                .intercept(InvocationHandlerAdapter.of(InvocationHandler { self, m, _ -> (self as RoomDatabase).dao(m.returnType) }))
                .make().load(klass.classLoader, ClassLoadingStrategy.Default.WRAPPER).loaded
            val db = impl.getDeclaredConstructor().newInstance()
            val tables = spec.entities.map { EntityTable(it.java) }
            db.tables = tables.associateBy { it.klass }
            db.changes = tables.associate { it.name to MutableStateFlow(0) }
            // No schema identity hash is stored or checked, so a changed schema under the same
            // version opens without Room's integrity error.
            db.helper = object : SQLiteOpenHelper(context, name, null, spec.version) {
                override fun onCreate(d: SQLiteDatabase) = tables.forEach { d.execSQL(it.createSql) }

                override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {
                    check(destructive) { "No migration from version $old to $new" }
                    val names = d.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)
                        .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
                    names.forEach { d.execSQL("DROP TABLE `$it`") }
                    onCreate(d)
                }

                override fun onDowngrade(d: SQLiteDatabase, old: Int, new: Int) = onUpgrade(d, old, new)
            }
            return db
        }
    }
}
