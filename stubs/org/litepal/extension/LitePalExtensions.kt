/*
 * Stand-in for LitePal's Kotlin helpers (org.litepal.extension), written for this project:
 * reified forms of the class-taking calls in org.litepal.LitePal.
 */
package org.litepal.extension

import org.litepal.LitePal
import org.litepal.WhereQuery

inline fun <reified T> LitePal.findAll(): MutableList<T> = findAll(T::class.java)

inline fun <reified T> WhereQuery.find(): MutableList<T> = find(T::class.java)
