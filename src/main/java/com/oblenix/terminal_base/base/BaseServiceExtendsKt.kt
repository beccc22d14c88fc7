/*
 * Extension and top-level helpers for a terminal background service: they build the request beans
 * and heartbeat JSON sent to the data server, schedule the next power-on from the terminal config,
 * and upload swipe photos to OSS. Request builders each pack a HashMap with the command constant
 * from DataConstants and the stored data_token from PrefsHelper. Photo uploads go through
 * getOssBean, which reuses cached STS credentials or fetches new ones, and they share the
 * top-level allReq map to count failed attempts per image. checkMemory and deleteAllUser clear
 * local files and LitePal tables.
 */
package com.oblenix.terminal_base.base

import android.os.Build
import android.os.Environment
import android.os.StatFs
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.OssBeans
import com.oblenix.terminal_base.bean.RequestBean
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.bean.UserFailBean
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.otherUtil.SMTAutoBootUtil
import com.oblenix.terminal_base.utils.ossutil.OssUtil
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import org.litepal.LitePal
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Failure count per image path passed to sendToOss; an entry is removed when the upload succeeds
 * or when the count reaches sendTimes.
 */
var allReq = mutableMapOf<String, Int>()
/**
 * Number of failed uploads after which sendToOss stops retrying an image; with 3 an image is tried
 * at most three times.
 */
var sendTimes = 3

/**
 * Starts the attendance upload, the heartbeat and the Rabbit listener in that order.
 */
fun BaseService.startBackgroundTasks() {
    startUploadAttendanceTask()
    startHeart()
    startRabbitTaskListener()
}

/**
 * Users of type "0" are reported as studentNum and type "1" as teacherNum; the map is serialized
 * with Gson as the heartbeat payload.
 */
fun BaseService.getHeartJson(): String {
    val student = LitePal.where("type=?", "0").count(User::class.java)
    val teacher = LitePal.where("type=?", "1").count(User::class.java)

    val maps = HashMap<String, Any>()

    maps["useCpu"] = AppUtils.getCpuRate()
    maps["useRam"] = AppUtils.getUseMemory()
    maps["freeStorage"] = AppUtils.getFreeMemory()
    maps["storage"] = AppUtils.getMaxSDMemory()
    maps["studentNum"] = student
    maps["teacherNum"] = teacher
    maps["appVersion"] = AppUtils.getVerName(this)
    maps["imei"] = AppUtils.getCPUSerial()
    maps["cpuName"] = Build.MODEL
    maps["sdkVersion"] = AppUtils.getSdkVersion()
    maps["padType"] = DataConstants.pad_type
    maps["isBind"] = PrefsHelper.config.isBind
    maps["terminalTime"] = TimeUtils.getNowString()
    return Gson().toJson(maps)
}

/**
 * Builds the task status request; status is always "1" and the device is identified by the CPU
 * serial.
 */
fun getUpdateTaskStatusJson(id: String, type: Int): RequestBean<HashMap<String, Any>> {
    val maps = HashMap<String, Any>()
    maps["id"] = id
    maps["status"] = "1"
    maps["mac"] = AppUtils.getCPUSerial()
    maps["type"] = type
    return RequestBean(DataConstants.update_TASK_STATUS, maps, PrefsHelper.config.data_token)
}

fun getAllUserJson(): RequestBean<HashMap<String, Any>> {
    val terminalConfig = PrefsHelper.config
    val maps = HashMap<String, Any>()
    maps["schoolId"] = terminalConfig.school_id
    return RequestBean(DataConstants.allUser_Exec, maps, PrefsHelper.config.data_token)
}

fun getAllAdsJson(): RequestBean<HashMap<String, Any>> {
    val terminalConfig = PrefsHelper.config
    val maps = HashMap<String, Any>()
    maps["schoolId"] = terminalConfig.school_id
    maps["imei"] = AppUtils.getCPUSerial()
    return RequestBean(DataConstants.allAds_Exec, maps, PrefsHelper.config.data_token)
}

fun getUpdateUserInfoJson(data: String, school_id: String): RequestBean<HashMap<String, Any>> {

    val maps = HashMap<String, Any>()
    maps["data"] = data
    maps["imei"] = AppUtils.getCPUSerial()
    maps["school_id"] = school_id
    return RequestBean(DataConstants.update_Pad_User_Exec, maps, PrefsHelper.config.data_token)
}


fun getOssSts(): RequestBean<HashMap<String, Any>> {
    val maps = HashMap<String, Any>()
    return RequestBean(DataConstants.oss_STS_EXEC, maps, PrefsHelper.config.data_token)
}

/**
 * Sets the volume, then counts the hours until the next run day and passes them with the work end
 * and begin times to the auto-boot helper.
 */
fun BaseService.setConfig(config: TerminalConfig) {
    audioHelper.setVoice100(config.volume)
    var dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
    // The map must hold a Boolean for every "wN" key read below; a missing key makes the cast
    // fail.
    val map: Map<String, Boolean> = Gson().fromJson(config.runWeekDay, Map::class.java) as Map<String, Boolean>
    var open = true
    var h = 0
    // Add 24 hours for every following day that is not a run day; with no run day at all the
    // loop stops once the seven days were checked (h = 168)
    while (open && h < 7 * 24) {
        // Calendar gives 1 (Sunday) to 7 (Saturday), so Saturday reads "w1" and other days read
        // w(day+1). Example: on Monday (2) with w3 false and w4 true, the first pass sets h to 24
        // and moves to day 3, which reads w4 and breaks, so h is 24.
        if (dayOfWeek == 0 || dayOfWeek == 7) {
            open = !(map["w1"] as Boolean)
            if (!open) break
        } else {
            open = !(map["w${dayOfWeek + 1}"] as Boolean)
            if (!open) break
        }
        h += 24
        if (dayOfWeek < 7) {
            dayOfWeek++
        } else {
            dayOfWeek = 1
        }
    }
    Timber.e("多久之后开机 "+ h +" ")
    // Which auto-boot call is used depends on the device model.
    if (Build.MODEL == "WTA83X") {
        SMTAutoBootUtil().setCodeboot(config.workEndTime, config.workBeginTime, h)
    } else {
        SMTAutoBootUtil().power_on(config.workEndTime, config.workBeginTime, h)
    }
    Timber.e("多fd长时间开机啊" + h)
}

/**
 * Loads all users and card users on a background coroutine and indexes them by userId and cardNum;
 * a duplicate key keeps the last record read.
 */
fun findAllInfoToMemory() {
    CoroutinesUtils.default {
        val users = LitePal.findAll(User::class.java)
        val cardUsers = LitePal.findAll(CardUser::class.java)
        val userMap = hashMapOf<String, User>()
        users.forEach {
            userMap[it.userId] = it
        }
        val cardUserMap = hashMapOf<String, CardUser>()
        cardUsers.forEach {
            cardUserMap[it.cardNum] = it
        }
    }
}


fun BaseService.sendToOss(swipeImg: String) {
    // Drops the first character of the path, so "/a/b.jpg" becomes the OSS key "a/b.jpg" and is
    // appended to root_Path for the local file; an empty string throws here.
    val ossPath = swipeImg.substring(1, swipeImg.length)
    val filePath = DataConstants.root_Path + ossPath
    Timber.e("OSS 观察 - filePath 照片地址 -  $filePath")
    val f = File(filePath)
    Timber.e("OSS 观察 - ossPath -  $ossPath")
    // A missing file is only logged and is never counted as a failure.
    if (f.exists() && f.isFile) {
        // If the credentials cannot be obtained, the fail callback only logs it, so no upload or
        // retry happens.
        getOssBean({
            CoroutinesUtils.newSingleThread(filePath) {
                OssUtil.uploadImg(applicationContext, ossPath, filePath, it, { _ ->
                    Timber.e("上传照片成功$ossPath")
                    Timber.e("OSS 观察 - 当前线程 4 - 上传照片成功-  $ossPath")
                    if (allReq.containsKey(swipeImg)) {
                        // On success the retry count is cleared and the local photo is deleted.
                        allReq.remove(swipeImg)
                    }
                    f.delete()
                }, {
                    Timber.e("OSS 观察 - 当前线程 5 - 报错了-  " + it.message)
                    // Retry the upload until sendTimes failures are counted for this image
                    if (allReq.containsKey(swipeImg)) {
                        if (allReq[swipeImg] != null) {
                            allReq[swipeImg] = allReq[swipeImg]!! + 1
                        } else {
                            allReq[swipeImg] = 1
                        }
                        if (allReq[swipeImg]!! >= sendTimes) {
                            Timber.e("OSS 观察 - 当前线程 5 - 第" + sendTimes + " 次重试-  " + swipeImg + " 彻底失败")
                            allReq.remove(swipeImg)
                        } else {
                            Timber.e("OSS 观察 - 当前线程 5 - 第" + allReq[swipeImg] + "次重试-  " + swipeImg)
                            sendToOss(swipeImg)
                        }
                    } else {
                        Timber.e("OSS 观察 - 当前线程 5 - 第1次重试-  " + swipeImg)
                        allReq[swipeImg] = 1
                        sendToOss(swipeImg)
                    }
                })
            }
        }, {
            Timber.e("OSS 观察 - 获取oss 配置文件 失败 - $swipeImg $it")
        })
    } else {

        Timber.e("OSS 观察 - 文件不存在 -  " + f.path)
    }

}


/**
 * Calls success with valid STS credentials or fail with the error message, and stores any newly
 * fetched bean in PrefsHelper for later calls.
 */
fun getOssBean(success: (ossBean: OssBeans) -> Unit, fail: (msg: String) -> Unit) {
    val terminalConfig = PrefsHelper.config
    val ossBean = PrefsHelper.ossBean
    // An empty expiration means no credentials are cached yet, so new ones are requested.
    if (ossBean.expiration.isEmpty()) {
        FuelHelper.getOssBean(terminalConfig.data_server_url, getOssSts(), {
            PrefsHelper.ossBean = it
            success(it)
        }, {
            fail(it)
        })
    } else {
        // Parses in the default time zone; an expiration that does not match this pattern makes
        // parse throw.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val parse = simpleDateFormat.parse(ossBean.expiration)
        // Minutes left until the cached credentials expire
        val c = (parse.time - Date().time) / (1000 * 60)
        Timber.e("本地的时间是" + c)

        // Cached credentials are reused only while more than 30 minutes remain; otherwise they are
        // fetched again and stored.
        if (c > 30) {
            success(ossBean)
        } else {
            FuelHelper.getOssBean(terminalConfig.data_server_url, getOssSts(), {
                PrefsHelper.ossBean = it
                success(it)
            }, {
                fail(it)
            })
        }
    }
}

fun checkMemory() {
    val externalStorageDirectory = Environment.getExternalStorageDirectory()
    val filePath = externalStorageDirectory.path
    val fs = StatFs(filePath)
    // Free bytes divided by 1000 twice gives decimal megabytes; for example, 100000 free blocks of
    // 4096 bytes give 409, which is at or below 500 and triggers the delete.
    val max = fs.freeBlocksLong * fs.blockSizeLong / 1000 / 1000
    Timber.e("内存大小$max")
    if (max <= 500) {
        // Deletes the whole terminal folder under root_Path with all its contents.
        val dir = File("${DataConstants.root_Path}terminal")
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }
}

/**
 * Clears the users, card users, ads, attendance and failed-user tables before refreshing
 * attendance and calling deleteUser.
 */
fun BaseService.deleteAllUser() {
    LitePal.deleteAll(User::class.java)
    LitePal.deleteAll(CardUser::class.java)
    LitePal.deleteAll(AdsBean::class.java)
    LitePal.deleteAll(AttendanceInfoBean::class.java)
    LitePal.deleteAll(UserFailBean::class.java)
    BaseApplication.refreshUpAtt()
    deleteUser()

}
