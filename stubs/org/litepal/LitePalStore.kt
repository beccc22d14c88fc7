/*
 * Storage of the LitePal stand-in written for this project (see LitePal.kt): one SQLite table per
 * model class, named after the class, with an auto "_id" column and one column per declared field
 * of a storable type. Conditions are SQL WHERE text with `?` bound to the given values.
 */
package org.litepal

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import android.util.Log
import android.util.Xml
import org.litepal.crud.LitePalSupport
import org.xmlpull.v1.XmlPullParser
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.Locale

/**
 * Keeps one SQLiteOpenHelper and a cache of per-class table models. initialize must run first: it
 * reads assets/litepal.xml, opens the database and creates the tables of the mapped classes.
 * model() describes any other class by reflection the first time it is used and creates its table
 * once per helper. The read and write methods build SQL from that model and bind the `?` values by
 * type. A cursor's column i+1 holds field i, because column 0 is the row id.
 */
internal object LitePalStore {
    private const val TAG = "LitePal"
    private const val ID = "_id"

    private enum class Kind(val sqlType: String) {
        STRING("TEXT"), INT("INTEGER"), LONG("INTEGER"), SHORT("INTEGER"), BOOLEAN("INTEGER"),
        FLOAT("REAL"), DOUBLE("REAL"), BYTES("BLOB")
    }

    private class Column(val field: Field, val kind: Kind) {
        val name: String = field.name
    }

    private class Model(val table: String, val columns: List<Column>)

    @Volatile
    private var helper: SQLiteOpenHelper? = null
    private val models = HashMap<Class<*>, Model>()
    private val createdTables = HashSet<String>()

    // ---- set-up ----

    @Synchronized
    fun initialize(context: Context) {
        val app = context.applicationContext ?: context
        var dbName = "litepal"
        var version = 1
        val classNames = ArrayList<String>()
        try {
            app.assets.open("litepal.xml").use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, "UTF-8")
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    when (parser.name) {
                        "dbname" -> parser.getAttributeValue(null, "value")?.let { dbName = it.trim() }
                        "version" -> parser.getAttributeValue(null, "value")?.let { version = it.trim().toInt() }
                        "mapping" -> parser.getAttributeValue(null, "class")?.let { classNames.add(it.trim()) }
                    }
                }
            }
        } catch (e: java.io.IOException) {
            Log.w(TAG, "assets/litepal.xml not readable, using defaults", e)
        }
        if (!dbName.endsWith(".db")) dbName += ".db"

        helper?.close()
        createdTables.clear()
        helper = object : SQLiteOpenHelper(app, dbName, null, version) {
            override fun onCreate(db: SQLiteDatabase) {}
            // Upgrade and downgrade do nothing here. Raising version in litepal.xml changes no
            // table, and CREATE TABLE IF NOT EXISTS keeps an existing table's columns, so a field
            // added to a model gets no column and its inserts fail. LitePal itself alters the
            // mapped tables when the version rises.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        for (name in classNames) {
            try {
                model(Class.forName(name, true, app.classLoader))
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "litepal.xml names an unknown class $name")
            }
        }
    }

    private fun db(): SQLiteDatabase =
        (helper ?: throw IllegalStateException("LitePal.initialize(context) was not called")).writableDatabase

    /** The model of cls, its table created if this database doesn't hold it yet. */
    @Synchronized
    private fun model(cls: Class<*>): Model {
        val model = models.getOrPut(cls) { describe(cls) }
        if (createdTables.add(model.table)) {
            val columns = model.columns.joinToString("") { ", ${q(it.name)} ${it.kind.sqlType}" }
            db().execSQL("CREATE TABLE IF NOT EXISTS ${q(model.table)} (${q(ID)} INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        }
        return model
    }

    private fun describe(cls: Class<*>): Model {
        val columns = ArrayList<Column>()
        val seen = HashSet<String>().apply { add(ID) }
        var c: Class<*>? = cls
        while (c != null && c != LitePalSupport::class.java && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
                val kind = kindOf(f.type) ?: continue
                // SQLite column names ignore case: a second field differing only in case is skipped.
                if (!seen.add(f.name.lowercase(Locale.ROOT))) continue
                f.isAccessible = true
                columns.add(Column(f, kind))
            }
            c = c.superclass
        }
        return Model(cls.simpleName, columns)
    }

    private fun kindOf(type: Class<*>): Kind? = when (type) {
        String::class.java -> Kind.STRING
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> Kind.INT
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> Kind.LONG
        Short::class.javaPrimitiveType, Short::class.javaObjectType -> Kind.SHORT
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> Kind.BOOLEAN
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> Kind.FLOAT
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> Kind.DOUBLE
        ByteArray::class.java -> Kind.BYTES
        else -> null
    }

    private fun q(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    private fun whereSql(conditions: Array<out String?>): String {
        val clause = conditions.firstOrNull()
        return if (clause.isNullOrBlank()) "" else " WHERE ($clause)"
    }

    private fun whereArgs(conditions: Array<out String?>): List<String?> =
        if (conditions.size > 1) conditions.drop(1) else emptyList()

    private fun bind(program: SQLiteProgram, index: Int, value: Any?) {
        when (value) {
            null -> program.bindNull(index)
            is String -> program.bindString(index, value)
            is Boolean -> program.bindLong(index, if (value) 1 else 0)
            is Float -> program.bindDouble(index, value.toDouble())
            is Double -> program.bindDouble(index, value)
            is Number -> program.bindLong(index, value.toLong())
            is ByteArray -> program.bindBlob(index, value)
            else -> program.bindString(index, value.toString())
        }
    }

    /** Runs an INSERT/UPDATE/DELETE; returns the new row id for INSERT, else the rows changed. */
    private fun write(sql: String, args: List<Any?>, insert: Boolean = false): Long =
        db().compileStatement(sql).use { st ->
            args.forEachIndexed { i, a -> bind(st, i + 1, a) }
            if (insert) st.executeInsert() else st.executeUpdateDelete().toLong()
        }

    /** A cursor whose `?`s are bound here, so that null values bind as SQL NULL. */
    private fun query(table: String, sql: String, args: List<String?>): Cursor =
        db().rawQueryWithFactory({ _, driver, editTable, query ->
            args.forEachIndexed { i, a -> bind(query, i + 1, a) }
            SQLiteCursor(driver, editTable, query)
        }, sql, null, table)

    // ---- reading ----

    fun count(cls: Class<*>, conditions: Array<out String?>): Int {
        val model = model(cls)
        return db().compileStatement("SELECT COUNT(*) FROM ${q(model.table)}${whereSql(conditions)}").use { st ->
            whereArgs(conditions).forEachIndexed { i, a -> bind(st, i + 1, a) }
            st.simpleQueryForLong().toInt()
        }
    }

    fun <T> find(cls: Class<T>, conditions: Array<out String?>, orderBy: String?, limit: Int): MutableList<T> {
        val model = model(cls)
        val sql = StringBuilder("SELECT ").append(q(ID))
        model.columns.forEach { sql.append(", ").append(q(it.name)) }
        sql.append(" FROM ").append(q(model.table)).append(whereSql(conditions))
        if (!orderBy.isNullOrBlank()) sql.append(" ORDER BY ").append(orderBy)
        if (limit >= 0) sql.append(" LIMIT ").append(limit)
        val result = ArrayList<T>()
        query(model.table, sql.toString(), whereArgs(conditions)).use { cursor ->
            while (cursor.moveToNext()) result.add(read(cls, model, cursor))
        }
        return result
    }

    private fun <T> read(cls: Class<T>, model: Model, cursor: Cursor): T {
        val obj = newInstance(cls)
        model.columns.forEachIndexed { i, column ->
            val index = i + 1
            if (cursor.isNull(index)) {
                if (!column.field.type.isPrimitive) setNull(obj as Any, column.field)
                return@forEachIndexed
            }
            val value: Any = when (column.kind) {
                Kind.STRING -> cursor.getString(index)
                Kind.INT -> cursor.getInt(index)
                Kind.LONG -> cursor.getLong(index)
                Kind.SHORT -> cursor.getShort(index)
                Kind.BOOLEAN -> cursor.getInt(index) != 0
                Kind.FLOAT -> cursor.getFloat(index)
                Kind.DOUBLE -> cursor.getDouble(index)
                Kind.BYTES -> cursor.getBlob(index)
            }
            column.field.set(obj, value)
        }
        (obj as? LitePalSupport)?.litePalRowId = cursor.getLong(0)
        return obj
    }

    /**
     * A NULL column: a Kotlin property declared nullable becomes null; one declared non-null (its
     * setter refuses null) keeps its default, or "" / an empty array when it has none.
     */
    private fun setNull(obj: Any, field: Field) {
        val base = field.name.removePrefix("is").takeIf { field.name.startsWith("is") && it.firstOrNull()?.isUpperCase() == true }
        val setter = listOfNotNull(base, field.name)
            .map { "set" + it.replaceFirstChar { ch -> ch.uppercaseChar() } }
            .firstNotNullOfOrNull { name ->
                try { field.declaringClass.getMethod(name, field.type) } catch (e: NoSuchMethodException) { null }
            }
        if (setter == null) {
            field.set(obj, null)
            return
        }
        try {
            setter.invoke(obj, null)
        } catch (e: InvocationTargetException) {
            if (field.get(obj) == null) when (field.type) {
                String::class.java -> field.set(obj, "")
                ByteArray::class.java -> field.set(obj, ByteArray(0))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> newInstance(cls: Class<T>): T {
        try {
            val ctor = cls.getDeclaredConstructor()
            ctor.isAccessible = true
            return ctor.newInstance()
        } catch (e: NoSuchMethodException) {
            // Kotlin data classes without defaults for every parameter have no such constructor.
        }
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, cls) as T
    }

    // ---- writing ----

    private fun values(model: Model, obj: Any): List<Any?> = model.columns.map { it.field.get(obj) }

    private fun insert(model: Model, obj: LitePalSupport) {
        val sql = if (model.columns.isEmpty()) "INSERT INTO ${q(model.table)} DEFAULT VALUES"
        else "INSERT INTO ${q(model.table)} (${model.columns.joinToString(", ") { q(it.name) }}) " +
                "VALUES (${model.columns.joinToString(", ") { "?" }})"
        val id = write(sql, values(model, obj), insert = true)
        if (id == -1L) throw SQLException("insert into ${model.table} failed")
        obj.litePalRowId = id
    }

    /** UPDATE of every column of the rows matching where; returns the rows changed. */
    private fun update(model: Model, obj: LitePalSupport, where: String, whereArgs: List<Any?>): Long {
        if (model.columns.isEmpty()) return 0
        val sql = "UPDATE ${q(model.table)} SET ${model.columns.joinToString(", ") { q(it.name) + "=?" }}$where"
        return write(sql, values(model, obj) + whereArgs)
    }

    @Synchronized
    fun save(obj: LitePalSupport): Boolean = try {
        val model = model(obj.javaClass)
        if (obj.litePalRowId <= 0 || update(model, obj, " WHERE ${q(ID)}=?", listOf(obj.litePalRowId)) == 0L) {
            insert(model, obj)
        }
        true
    } catch (e: SQLException) {
        Log.e(TAG, "save failed", e)
        false
    }

    @Synchronized
    fun saveOrUpdate(obj: LitePalSupport, conditions: Array<out String?>): Boolean {
        if (conditions.firstOrNull().isNullOrBlank()) return save(obj)
        return try {
            val model = model(obj.javaClass)
            val args = whereArgs(conditions)
            val firstId = query(model.table, "SELECT ${q(ID)} FROM ${q(model.table)}${whereSql(conditions)} LIMIT 1", args).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            if (firstId > 0) {
                update(model, obj, whereSql(conditions), args)
                obj.litePalRowId = firstId
            } else {
                insert(model, obj)
            }
            true
        } catch (e: SQLException) {
            Log.e(TAG, "saveOrUpdate failed", e)
            false
        }
    }

    @Synchronized
    fun delete(obj: LitePalSupport): Int {
        if (obj.litePalRowId <= 0) return 0
        val model = model(obj.javaClass)
        val n = write("DELETE FROM ${q(model.table)} WHERE ${q(ID)}=?", listOf(obj.litePalRowId)).toInt()
        obj.litePalRowId = 0
        return n
    }

    @Synchronized
    fun deleteAll(cls: Class<*>, conditions: Array<out String?>): Int {
        val model = model(cls)
        return write("DELETE FROM ${q(model.table)}${whereSql(conditions)}", whereArgs(conditions)).toInt()
    }
}
