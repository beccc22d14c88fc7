/*
 * LitePal model row whose data-class equality and copy cover all seven constructor fields, id
 * included.
 */
package com.oblenix.terminal_base.bean.db

import org.litepal.crud.LitePalSupport

data class UserDb(
    var id: Long,
    var userId: String,
    var userName: String,
    var userHeadPic: String,
    var listenName: String,
    var faceUrl: String,
    var faceToken: String
) : LitePalSupport()
