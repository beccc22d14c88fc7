/*
 * Links a user ID to card number, CPU number, type and status as a LitePal-storable row.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

data class CardUser(var userId:String,
                    var cardNum: String,
                    var cpuNo: String,
                    var type: String,
                    var status: Int): LitePalSupport()
