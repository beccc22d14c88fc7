/*
 * Holds one person's record, including a face feature byte array, as a Kotlin data class that
 * LitePal can persist through its LitePalSupport base.
 */
package com.oblenix.terminal_base.bean

import org.litepal.crud.LitePalSupport

/**
 * The generated equals and hashCode compare faceFeature by array reference, not by content, so two
 * copies holding equal feature bytes still differ.
 */
data class User(
    var id: Int,
    var userId: String,
    var userName: String,//学生名称
    var HeadPic: String,
    var aliase: String? = null,
    var listenName: String? = null,
    var school_id: String,
    var birthday: String,
    var type: Int = 0,
    var studentStatus: Int,
    var faceUrl: String,
    var faceFeature: ByteArray,//人脸特征值
    var isOnJob: Int,
    var parentName: String = "0",
    var parentId: String = "0",
    var parentHeadPic: String = "0",
    var orgClassId: String = "",
    var orgClassName: String = "",
    var orgClassAliase: String? = null,
    var orgClassListenName: String? = null,
    var grade_id:Int=0,
    var padSetting: String = "",
    var isDelete: Int = 0,
    var channel: Int = 0,
    var taskId: String = "",
    var faceFailMsg: String = "", //记录人脸注册服务端返回失败信息
    var upTime: String,
) : LitePalSupport()
