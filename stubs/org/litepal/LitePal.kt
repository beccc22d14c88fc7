/*
 * Stand-in for LitePal (org.litepal), written for this project: LitePal is served by no registry
 * here. It holds only what this project calls and stores through Android's own
 * android.database.sqlite. It is not LitePal's code and follows none of its internals.
 */
package org.litepal

import android.content.Context

/** Entry point: set up once from the Application, then query by model class. */
object LitePal {

    /** Reads assets/litepal.xml (dbname, version, model list) and opens the database. */
    @JvmStatic
    fun initialize(context: Context) = LitePalStore.initialize(context)

    /** conditions[0] is an SQL WHERE clause, the rest are the values bound to its `?`s. */
    @JvmStatic
    fun where(vararg conditions: String?) = WhereQuery(conditions)

    @JvmStatic
    fun <T> findAll(modelClass: Class<T>): MutableList<T> = LitePalStore.find(modelClass, emptyArray(), null, -1)

    @JvmStatic
    fun count(modelClass: Class<*>): Int = LitePalStore.count(modelClass, emptyArray())

    /** Deletes the rows of modelClass matching conditions (all rows when none); returns how many. */
    @JvmStatic
    fun deleteAll(modelClass: Class<*>, vararg conditions: String?): Int = LitePalStore.deleteAll(modelClass, conditions)
}

/** A query built by [LitePal.where]. */
class WhereQuery internal constructor(private val conditions: Array<out String?>) {
    private var orderBy: String? = null
    private var limit = -1

    /** SQL ORDER BY text, e.g. "create_time2 desc". */
    fun order(column: String?): WhereQuery {
        orderBy = column
        return this
    }

    fun limit(value: Int): WhereQuery {
        limit = value
        return this
    }

    fun <T> find(modelClass: Class<T>): MutableList<T> = LitePalStore.find(modelClass, conditions, orderBy, limit)

    fun count(modelClass: Class<*>): Int = LitePalStore.count(modelClass, conditions)
}
