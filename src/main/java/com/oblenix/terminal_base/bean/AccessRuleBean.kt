/*
 * Extends LitePalSupport so LitePal can persist each rule; weeks, time_json and userList stay
 * plain strings.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

data class AccessRuleBean(
    var access_id: Long,
    var weeks: String,
    var time_json: String,
    var userList: String,
    var is_enable: Boolean
) : LitePalSupport()
