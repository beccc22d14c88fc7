/*
 * Stand-in for LitePal's model base class, written for this project (LitePal is served by no
 * registry here). Every field a subclass declares that is a String, number, Boolean or ByteArray
 * is a column of the subclass's table; see org.litepal.LitePalStore.
 */
package org.litepal.crud

import org.litepal.LitePalStore

open class LitePalSupport {

    /** Row id this object was saved or read as; 0 while it has none. Transient: no column, no JSON. */
    @Transient
    internal var litePalRowId: Long = 0

    /** Inserts this object, or updates its own row when it was saved or read before. */
    fun save(): Boolean = LitePalStore.save(this)

    /**
     * conditions[0] is an SQL WHERE clause, the rest its bound values: every matching row is
     * updated with this object's values; when none matches, the object is inserted.
     */
    fun saveOrUpdate(vararg conditions: String?): Boolean = LitePalStore.saveOrUpdate(this, conditions)

    /** Deletes the row this object was saved or read as; returns the number of rows deleted. */
    fun delete(): Int = LitePalStore.delete(this)
}
