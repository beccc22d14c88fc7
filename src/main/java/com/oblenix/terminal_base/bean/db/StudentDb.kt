/*
 * LitePal model row with the same seven fields as UserDb, kept as its own class so LitePal gives
 * it its own table.
 */
package com.oblenix.terminal_base.bean.db

import org.litepal.crud.LitePalSupport

data class StudentDb(
    var id: Long,
    var userId: String,
    var userName: String,
    var userHeadPic: String,
    var listenName: String,
    var faceUrl: String,
    var faceToken: String
) : LitePalSupport()
