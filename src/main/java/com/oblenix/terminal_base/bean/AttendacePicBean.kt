/*
 * Attendance picture record saved through LitePal, carrying its picture string, status and retry
 * count.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

data class AttendacePicBean(
    var type: Int,
    var sfType: Int,
    var pic: String,
    var createTime: String,
    var status: Int,
    var retryCount: Int


) : LitePalSupport()
