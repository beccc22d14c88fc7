/*
 * Generic request envelope with a command string, a non-null payload of type T, and a token.
 */
package com.oblenix.terminal_base.bean

data class RequestBean<T : Any>(
    var exec:String,
    var data:T,
    var token:String
)
