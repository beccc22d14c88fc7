/*
 * Generic response wrapper with code, message, flag and payload; T may be nullable.
 */
package com.oblenix.terminal_base.bean

data class ResultData<T>(
    var code:Int,
    var msg:String,
    var flag:Boolean,
    var data:T,
)
