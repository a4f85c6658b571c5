// Stand-in for Room's generated DAO code (androidx.room is not served from Maven Central): runs the
// DAO annotations' work on android.database.sqlite, with every value passed as a bound parameter.
package androidx.room

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/** An @Entity class as a table: one column per declared field, in declaration (= constructor) order. */
internal class EntityTable(val klass: Class<*>) {
    val name = klass.getAnnotation(Entity::class.java)!!.tableName.ifEmpty { klass.simpleName }
    val fields = klass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.onEach { it.isAccessible = true }
    val key = fields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
    val autoKey = key.getAnnotation(PrimaryKey::class.java).autoGenerate
    private val constructor = klass.getDeclaredConstructor(*fields.map { it.type }.toTypedArray())

    /**
     * Unlike Room, no room_master_table or identity hash is kept, so an entity changed without a
     * version bump goes undetected.
     */
    val createSql = "CREATE TABLE IF NOT EXISTS `$name` (" + fields.joinToString { f ->
        val type = when (f.type.kotlin) { Long::class, Int::class -> "INTEGER"; Float::class, Double::class -> "REAL"; else -> "TEXT" }
        "`${f.name}` $type" + (if (f.type.isPrimitive) " NOT NULL" else "") +
            (if (f == key) " PRIMARY KEY" + (if (autoKey) " AUTOINCREMENT" else "") else "")
    } + ")"

    /** Column values of [entity]; an autoGenerate key of 0 is left out so SQLite assigns it. */
    fun values(entity: Any) = ContentValues().apply {
        for (f in fields) {
            val k = f.name
            when (val v = f.get(entity)) {
                null -> putNull(k); is Long -> put(k, v); is Int -> put(k, v); is Float -> put(k, v); is Double -> put(k, v)
                else -> put(k, v.toString())
            }
        }
        if (autoKey && (get(key.name) as Number).toLong() == 0L) remove(key.name)
    }

    fun keyArgs(entity: Any) = arrayOf(key.get(entity).toString())

    fun read(c: Cursor): Any = constructor.newInstance(*fields.map { c.value(c.getColumnIndexOrThrow(it.name), it.type) }.toTypedArray())
}

private fun Cursor.value(i: Int, type: Class<*>): Any? = if (isNull(i)) null else when (type.kotlin) {
    Long::class -> getLong(i); Int::class -> getInt(i); Float::class -> getFloat(i); Double::class -> getDouble(i); else -> getString(i)
}

private fun Type.unwild(): Type = if (this is WildcardType) lowerBounds.firstOrNull() ?: upperBounds[0] else this
private fun Type.raw(): Class<*> = if (this is ParameterizedType) rawType as Class<*> else this as Class<*>
private fun Type.arg(): Type = (this as ParameterizedType).actualTypeArguments[0].unwild()

internal class DaoHandler(private val db: RoomDatabase) : InvocationHandler {
    override fun invoke(proxy: Any, m: Method, a: Array<out Any?>?): Any? {
        if (m.declaringClass == Any::class.java) return m.invoke(this, *(a ?: emptyArray()))
        // A suspend function ends in a Continuation whose type argument is the declared return type;
        // it never suspends here, so the result is returned directly.
        val suspend = m.parameterTypes.lastOrNull() == Continuation::class.java
        val args = a.orEmpty().let { if (suspend) it.dropLast(1) else it.toList() }
        val type = if (suspend) m.genericParameterTypes.last().arg() else m.genericReturnType
        // All work runs on the calling thread, suspend methods included, whereas Room moves them
        // onto its own dispatcher.
        val sqlite = db.helper.writableDatabase

        m.getAnnotation(Query::class.java)?.let { q ->
            val bound = ArrayList<Any?>()
            val sql = Regex(":(\\w+)").replace(q.value) { match ->
                check(m.parameters[0].isNamePresent) { "Compile with -java-parameters to bind :names of $m" }
                bound += args[m.parameters.indexOfFirst { it.name == match.groupValues[1] }]
                "?"
            }
            val tables = db.changes.filterKeys { Regex("\\b$it\\b", RegexOption.IGNORE_CASE).containsMatchIn(sql) }
            // The query runs in the collector's coroutine context rather than on Room's query
            // dispatcher. It runs again whenever the change counter of any table named in the SQL
            // moves.
            if (type.raw() == Flow::class.java) return combine(tables.values) { query(sql, bound, type.arg()) }
            if (sql.trimStart().startsWith("SELECT", ignoreCase = true)) return query(sql, bound, type)
            sqlite.execSQL(sql, bound.toTypedArray())
            tables.values.forEach { c -> c.update { it + 1 } }
            return Unit
        }

        val entity = args[0]!!
        val table = db.tables.getValue(entity.javaClass)
        var result: Any = Unit
        when {
            m.isAnnotationPresent(Insert::class.java) -> {
                val conflict = if (m.getAnnotation(Insert::class.java).onConflict == OnConflictStrategy.REPLACE)
                    SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_ABORT
                result = sqlite.insertWithOnConflict(table.name, null, table.values(entity), conflict)
            }
            // Update and Delete give Unit here, whereas Room returns the number of affected rows
            // when the DAO method declares Int.
            m.isAnnotationPresent(Update::class.java) ->
                sqlite.update(table.name, table.values(entity), "`${table.key.name}` = ?", table.keyArgs(entity))
            m.isAnnotationPresent(Delete::class.java) ->
                sqlite.delete(table.name, "`${table.key.name}` = ?", table.keyArgs(entity))
            else -> error("Unsupported DAO method $m")
        }
        db.changes.getValue(table.name).update { it + 1 }
        return result
    }

    /** Runs a SELECT and maps it to [type]: a List of rows, else the first row (entity or column 0) or null. */
    private fun query(sql: String, args: List<Any?>, type: Type): Any? {
        val isList = type.raw() == List::class.java
        val elem = if (isList) type.arg().raw() else type.raw()
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, q ->
            args.forEachIndexed { i, v -> bind(q, i + 1, v) }
            SQLiteCursor(driver, editTable, q)
        }
        db.helper.writableDatabase.rawQueryWithFactory(factory, sql, null, "").use { c ->
            val table = db.tables[elem]
            val rows = List(c.count) { c.moveToNext(); table?.read(c) ?: c.value(0, elem) }
            return if (isList) rows else rows.firstOrNull()
        }
    }

    private fun bind(p: SQLiteProgram, i: Int, v: Any?) = when (v) {
        null -> p.bindNull(i)
        is Long, is Int -> p.bindLong(i, (v as Number).toLong())
        is Float, is Double -> p.bindDouble(i, (v as Number).toDouble())
        else -> p.bindString(i, v.toString())
    }
}
