/*
 * Data class holding an id, name and faceUrl; extending LitePalSupport makes it a LitePal model
 * that can be saved as a row.
 */
package com.oblenix.terminal_base.bean.db

import org.litepal.crud.LitePalSupport

data class CardDb (
    var id: Long,
    var name: String,
    var faceUrl: String
) : LitePalSupport() {

}
