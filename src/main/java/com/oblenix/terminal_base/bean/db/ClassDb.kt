/*
 * LitePal model row holding class identifiers, names and aliases, with channel defaulting to 0
 * when a caller omits it.
 */
package com.oblenix.terminal_base.bean.db

import org.litepal.crud.LitePalSupport

data class ClassDb (
    var id: Long,
    var classId: String,
    var name: String,
    var aliase: String,
    var listenName: String,
    var channel: Int = 0
) : LitePalSupport() {

}
