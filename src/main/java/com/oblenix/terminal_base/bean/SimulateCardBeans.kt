/*
 * Mutable card-event holder; defaults are type 1, isSaveAttendance 0 and empty data.
 */
package com.oblenix.terminal_base.bean

data class SimulateCardBeans(
    var type:Int = 1,
    var isSaveAttendance:Int=0,
    var data:String = ""
)
