/*
 * Ad record saved through LitePal, holding its id, title, type, content, URL, status, begin and
 * end time strings, play time and delete flag.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

data class AdsBean(
    var ad_id: String,
    var title: String,
    var type: Int,
    var content: String,
    var ad_url: String,
    var status: Int,
    var begin_time: String,
    var end_time: String,
    var playTime: Long,
    var isDelete : Int

) : LitePalSupport()
