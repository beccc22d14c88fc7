/*
 * Mutable container of four typed lists plus an integer; every field must be supplied.
 */
package com.oblenix.terminal_base.bean

data class ResponseAllUser(
    var studentList:List<User>,
    var teacherList:List<User>,
    var cardList:List<CardUser>,
    var list:List<AdsBean>,
    var s:Int
)
