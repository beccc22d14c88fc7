/*
 * Holds one attendance record as a mutable data class that LitePal can store as a database row.
 */
package com.oblenix.terminal_base.bean

import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import org.litepal.crud.LitePalSupport

/**
 * Only padType has a default, taken from DataConstants.pad_type when the object is built, so every
 * other field must be passed in every constructor call.
 */
data class AttendanceInfoBean(
    var isUpload: Boolean,//是否上传服务器
    var wordDay: String,//工作日
    var type: Int,//类型
    var sfType: Int,//刷脸类型
    var pic: String,//人脸图片
    var cardNo: String,
    var cpuNo: String,//卡号
    var member_id: String,//用户主键
    var memberName: String,//用户姓名
    var card_member_id: String,
    var card_member_name: String,
    var class_id: String,
    var imei: String,
    var version: String,
    var status: Int,
    var create_time2: String,
    var school_id: String,
    var class_Name: String,
    var padName: String,
    var uuid: String,
    var padType: Int = DataConstants.pad_type
) : LitePalSupport()
