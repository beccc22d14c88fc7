/*
 * Pairs beginTime and endTime as unparsed strings; nothing here checks their order or format.
 */
package com.oblenix.terminal_base.bean

data class AccessTime(
    var beginTime: String,
    var endTime: String
)
