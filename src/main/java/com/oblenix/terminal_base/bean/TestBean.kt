/*
 * LitePal-persisted face record; generated equals compares the faceFeature ByteArray by reference,
 * not contents.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

data class TestBean (var id:Int,var userId:String?,var name:String?,var faceFeature:ByteArray?):LitePalSupport()
