/*
 * Provides property delegates that store values in SharedPreferences as Gson JSON, under the given
 * key or else the property's name. Reads treat a missing or blank string as absent and return the
 * default or an empty list. Writes serialise the whole value each time.
 */
package com.oblenix.terminal_base.utils.prefs

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun <reified T> SharedPreferences.gson(
    defaultValue: T,
    key: String? = null
): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {
    private val gson = Gson()
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The empty-string default sends an absent key into the blank check below, returning
        // defaultValue.
        val json = this@gson.getString(key ?: property.name, "")!!
        return if (json.isBlank()) {
            defaultValue
        } else {
            // T::class.java is the raw class, so any generic type arguments of T are not passed to
            // Gson.
            gson.fromJson(json, T::class.java)
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after this sees the new value.
        this@gson.edit()
            .putString(key ?: property.name, gson.toJson(value))
            .apply()
    }
}

// Inline with a reified T, so the list's element type reaches Gson (an erased T reads data classes as maps).
inline fun <reified T : Any> SharedPreferences.gsonList(key: String? = null): ReadWriteProperty<Any, List<T>> =
    object : ReadWriteProperty<Any, List<T>> {
        private val gson = Gson()
        override fun getValue(thisRef: Any, property: KProperty<*>): List<T> {
            val json: String = this@gsonList.getString(key ?: property.name, "")!!
            return if (json.isBlank()) {
                emptyList()
            } else {
                // The anonymous subclass captures List<T> with the concrete element type of each
                // call site, which Gson reads from its generic superclass.
                val tok = object : TypeToken<List<T>>() {}.type
                gson.fromJson(json, tok)
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: List<T>) {
            this@gsonList.edit()
                .putString(key ?: property.name, gson.toJson(value))
                .apply()
        }
    }
