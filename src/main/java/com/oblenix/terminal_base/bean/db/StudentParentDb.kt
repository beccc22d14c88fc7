/*
 * LitePal model row that pairs a studentId string with a userId string.
 */
package com.oblenix.terminal_base.bean.db

import org.litepal.crud.LitePalSupport

data class StudentParentDb (
    var id: Long,
    var studentId: String,
    var userId: String
) : LitePalSupport() {

}
