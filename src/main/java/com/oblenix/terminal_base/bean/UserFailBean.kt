package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

/**
 * @param retryCount 重试次数
 * */
data class UserFailBean(
    var userId: String,
    var name: String,
    var msg: String,
    var facePic: String,
    var type: Int,
    var retryCount: Int


) : LitePalSupport() {

}
