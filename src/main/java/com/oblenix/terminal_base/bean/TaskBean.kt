/*
 * Mutable task record; defaults are type 999, time 999L, and empty data and id.
 */
package com.oblenix.terminal_base.bean

data class TaskBean(
    var type:Int = 999,
    var data:String = "",
    var id:String = "",
    var time:Long=999L
)
