package com.oblenix.terminal_base.utils.dataConstants

import android.annotation.SuppressLint
import android.os.Build
import android.os.Environment
import com.oblenix.terminal_base.utils.cardUtils.ByteUtil
import java.io.File

/**
 * 常用常量设置类
 */
@SuppressLint("SdCardPath")
object DataConstants {
    val log_debug = true

    /**
     * 用于标识 不同产品（pad、一体机）
     */
    val pad_type =
            (if (Build.MODEL != "PD805S_A" && Build.MODEL != "pd805" && Build.MODEL != "PD805S" && Build.MODEL != "P8") {
                // Build.MODEL is matched exactly and with case, so "pd805" and "PD805S" are listed
                // separately. Every model not listed here counts as 1.
                1 //一体机
            } else {
                2 //PAD
            })
    /**
     * tencent bugly,app异常上报bugly平台的id
     */
    val TENCENT_BUGLY_ID = "BUGLY_APP_ID_PLACEHOLDER"

    /**
     * Face Id
     */
    val TENCENT_BUGLY_ID_Face = "BUGLY_FACE_APP_ID_PLACEHOLDER"

    /**
     * 左门禁开
     */
    val OPEN_LEFT_DOOR = ByteUtil.hexStr2bytes("7E800001000080AA00010100DE627E")

    /**
     * 右门禁开
     */
    val OPEN_RIGHT_DOOR = ByteUtil.hexStr2bytes("7E800001000080AA000102008B317E")

    /**
     * 开启所有继电器
     */
    val OPEN_All = ByteUtil.hexStr2bytes("AA0300FF")

    /**
     * 关闭所有继电器
     */
    val CLOSE_All = ByteUtil.hexStr2bytes("AA0300FC")

    /**
     * 上传任务日志表的存储过程
     */
    val update_TASK_STATUS: String = "a3_terminal_update_task_log"

    /**
     * 更新所有用户信息
     */
    val allUser_Exec = "a3_pad_card_batch"

    /**
     * 获取广告
     */
    val allAds_Exec = "a3_pad_ad_batch"

    /**
     * 用户头像变化
     */
    val update_Pad_User_Exec: String = "a3_update_pad_user"

    /**
     * 获取用户及卡列表
     */
    val Update_Test_CardList_Exec: String = "a3_update_test_card_list"

    /**
     * 获取Oss图片服务上传sts
     */
    val oss_STS_EXEC: String = "a3_oss_sts"

    /**
     * 任务类型常量定义
     */
    val task_Config = 1

    /**
     * 获取某个用户的是否有变动
     */
    val task_Some_User = 2

    /**
     * 获取某个卡的是否有变动
     */
    val task_Some_Card = 3

    /**
     * 获取某个广告
     */
    val task_One_Ads = 4

    /**
     * 删除某个广告
     */
    val task_Del_Ads = 10

    /**
     * 获取全部广告
     */
    val task_ALLAds = 22

    /**
     * 获取全部用户
     */
    val task_GetAllUser = 23

    /**
     * Task codes are not contiguous (1–13, 22, 23, 30, 31). A new task needs a value not used
     * here.
     */
    val task_UpdateApp = 30


    val task_Query: Int = 5

    val task_DeleteConfig = 6

    val task_DeleteUser = 7

    val task_SimulateCard = 8

    val task_TestCardList = 9

    val task_check = 11

    val task_changeMqAddress: Int = 12

    val task_DeleteAllInfo = 13

    val task_DeleteParent = 31

    /**
     * MQ 上传消息的队列和维持心跳
     */
    val MQ_Attendance_Queue = "a3_terminal_attendance"

    val MQ_Heart = "imei_heart"

    val read_Card_Type = 1

    val read_Face_Type = 2

    //上传App相关MQ
    val upload_App: String = "upload_app"

    /**
     * root_Path ends with File.separator so that the folder names below can be appended directly.
     * It is read once, when the object is first used.
     */
    val root_Path: String = Environment.getExternalStorageDirectory().absolutePath + File.separator

    /**
     * Unlike root_Path, this path has no trailing separator, so a file name needs File.separator
     * before it.
     */
    val Head_Path: String = root_Path + "head"

    val face_Path: String = root_Path + "face"

    val ads_Path: String = root_Path + "ads"
}
