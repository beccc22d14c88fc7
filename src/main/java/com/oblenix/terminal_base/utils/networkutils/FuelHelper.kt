/*
 * Wraps the terminal's HTTP calls to its backend in fire-and-forget helpers. Each helper builds an
 * endpoint by appending a fixed path to the given host, starts the work with
 * CoroutinesUtils.ioThread or launch, and calls RetrofitManager.service or its download service.
 * Results go to caller callbacks or are written to files, and most failures end up only in Timber
 * logs, so callers usually get no answer rather than an exception. downAppApk and the progress
 * listener are linked through RetrofitManager.setListener, and count is the only mutable field.
 */
package com.oblenix.terminal_base.utils.networkutils

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.OssBeans
import com.oblenix.terminal_base.bean.RequestBean
import com.oblenix.terminal_base.bean.ResponseAllUser
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_base.utils.update_version.Update_Version
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ThrowableUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.IOException

object FuelHelper {
    /**
     * Incremented and logged each time the Bitmap downFace decodes an image; it is never reset
     * here.
     */
    private var count = 0
    /**
     * Model names compared against Build.MODEL in downAppApk: matching devices install through
     * Update_Version.install with a pm command, and all others through installNew.
     */
    val PD805S_A = "PD805S_A"

    val PD805 = "pd805"

    val PD805S = "PD805S"
    val P8 = "P8"

    /**
     * Registered by downAppApk before the APK download; each update is broadcast with action
     * DataConstants.upload_App and an Int extra "progress".
     */
    val listener = object : ProgressResponseBody.ProgressListener {
        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
            // No percentage without a known length (0, or -1 when the server does not send one).
            if (contentLength <= 0) return
            // The code multiplies before dividing so that Long integer math keeps the percentage:
            // 2_500_000 of 10_000_000 bytes gives 250_000_000 / 10_000_000 = 25.
            val progress = (100 * bytesRead / contentLength).toInt()
            Timber.e("下载进度$progress")
            val intent = Intent(DataConstants.upload_App).apply {
                putExtra("progress", progress)
            }
            BaseApplication.context.sendBroadcast(intent)
        }
    }

    /**
     * 获取所有的用户
     */
    inline fun getAllUser(host: String, jsonParam: RequestBean<HashMap<String, Any>>, crossinline success: (ResponseAllUser) -> Unit) {
        // This outer try only covers starting the coroutine, because failures inside the request
        // reach the inner catch. Those failures are just logged, so success is never called.
        try {
            CoroutinesUtils.ioThread {
                // When offline the caller gets no callback at all, not even an error.
                if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                try {
                    // The safe calls skip success silently when the service or the awaited
                    // response is null.
                    RetrofitManager.service?.getAllUser(host + "teacherPc/terminal/fidAllPadUser",jsonParam)?.await()?.apply {
                        success(this)
                    }
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取所有的用户
     */
    inline fun getAllUserByNew(host: String, jsonParam: RequestBean<HashMap<String, Any>>, crossinline success: (ResponseAllUser) -> Unit, crossinline error: (Exception) -> Unit) {
        try {
            CoroutinesUtils.ioThread {
                try {
                    // Unlike getAllUser, this helper skips the network check and reports problems
                    // through error, so being offline ends in the catch below instead of being
                    // silent.
                    RetrofitManager.service?.getAllUser(host + "teacherPc/terminal/fidAllPadUser",jsonParam)?.await()?.apply {
                        success(this)
                    }?:run {
                       error(Exception("网络数据异常"))
                    }
                } catch (e: java.lang.Exception) {
                    error(e)
                }
            }
        } catch (e: java.lang.Exception) {
            error(e)
        }
    }

    /**
     * 获取广告
     */
    inline fun getAllAds(host: String, jsonParam: RequestBean<HashMap<String, Any>>, crossinline success: (List<AdsBean>) -> Unit) {
        try {
            CoroutinesUtils.ioThread {
                try {
                    // Only the response's list reaches the callback. With no network check,
                    // offline failures are only logged by the inner catch.
                    RetrofitManager.service?.getAllAds(host + "teacherPc/terminal/fidAllPadAds",jsonParam)?.await()?.apply {
                        success(this.list)
                    }
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 功  能: 下载更新服务
     */
    fun downAppApk(url: String) {
        try {
            CoroutinesUtils.ioThread {
                try {
                    // The current version name is stored before downloading, so it is saved even
                    // when the download or the install later fails.
                    val verName = AppUtils.getVerName(BaseApplication.context)
                    PrefsHelper.verName = verName
                    if (NetworkUtil.isNetworkAvailable()) {
                        Timber.e("更新逻辑  开始下载  " +url)
                        Timber.e("更新逻辑  开始下载 MODEL =  " + Build.MODEL)
                        Timber.e("更新逻辑  开始下载 本地版本 =  " + verName)
                        // The listener is set before the download service is fetched and the call
                        // executed, so this download's progress broadcasts go through it.
                        RetrofitManager.setListener(listener)
                        // Quotes are stripped from a value passed with them, so "\"a.apk\""
                        // becomes a.apk.
                        val newUrl: String = url.replace("\"", "")
                        // The fixed target path is overwritten by every download.
                        val file = File("/mnt/sdcard/terminal.apk")
                        val downService = RetrofitManager.getDownService()
                        // No body (an error answer): nothing was downloaded, so nothing is installed.
                        downService?.updateVersion(newUrl)?.clone()?.execute()?.body()?.byteStream()?.use {
                            file.writeBytes(it.readBytes())
                        } ?: return@ioThread
                        Timber.e("更新逻辑  下载结束 ")
                        // pm install -r replaces the installed package while keeping its data.
                        val cmd = "pm install -r " + file.path + " "
                        Timber.e("更新逻辑  下载结束 设备类型 =  " + Build.MODEL)
                        // Only these four models take the shell-command install. Every other model
                        // passes the File to installNew.
                        if (Build.MODEL == PD805S_A || Build.MODEL == PD805 || Build.MODEL == PD805S || Build.MODEL == P8) {
                            Update_Version.install(cmd)
                            Timber.e("更新逻辑  下载结束 安装过的方法 install 非人脸更新")
                        } else {
                            Timber.e("更新逻辑  下载结束 安装过的方法 installNew 人脸版本的更新")
                            Update_Version.installNew(file)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Timber.e("更新逻辑  下载安装报错错 " + e.message + " ")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
    拉服务器授权码
     */

    fun getOssBean(url: String, jsonParam: RequestBean<HashMap<String, Any>>, success: (OssBeans) -> Unit, fail: (String) -> Unit) {
        try {
            CoroutinesUtils.ioThread {
                // This helper tells the caller about every outcome: no network, a null result and
                // an exception all reach fail.
                if (!NetworkUtil.isNetworkAvailable()) {
                    fail("无网络")
                    return@ioThread
                }
                try {
                    RetrofitManager.service?.getAccredit(url + "teacherPc/terminal/getOssAuthentication",jsonParam)?.await()?.apply {
                        success(this)
                    }?:fail("请求失败")
                } catch (e: Exception) {
                    fail(e.message.toString())
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            fail(e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * 更新设备信息
     */

    fun updateQueryUserInfo(url: String, jsonParam: RequestBean<HashMap<String, Any>>) {
        try {
            CoroutinesUtils.ioThread {
                if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                try {
                    // The reply is awaited but discarded; only exceptions are logged.
                    RetrofitManager.service?.updateTerminalDescribe(
                        url + "system/terminal/updateTerminalDes",
                        jsonParam
                    )?.await()
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 更新任务的状态
     */
    fun updateTaskStatus(url: String, jsonParam: RequestBean<HashMap<String, Any>>) {
        try {
            CoroutinesUtils.ioThread {
                try {
                    // This check sits inside the try, unlike the neighbouring helpers, but it
                    // returns the same way when offline.
                    if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                    RetrofitManager.service?.updateTaskStatus(
                        url + "system/terminal/updateTerminalTaskSus",
                        jsonParam
                    )?.await()
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 日志上传
     */

    fun uploadErrorFile(url: String) {
        // listFiles returns null when the log directory is missing, and the null-safe check below
        // treats that as nothing to upload.
        val listFiles = File(DataConstants.root_Path + "log").listFiles()
        val str = url + "system/file/uploadTerminalLogFile"
        if (listFiles?.isNotEmpty() == true && listFiles[0] != null) {
            CoroutinesUtils.ioThread {
                try {
                    if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                    // Files are uploaded one at a time in array order. An exception on any file
                    // ends the loop, so that file and the rest stay for a later call.
                    for (file in listFiles) {
                        val body =
                            RequestBody.create(MediaType.parse("multipart/form-data"), file)
                        // MultipartBody.Part，这里的partName是用file
                        val part = MultipartBody.Part.createFormData("file", file.name, body)
                        val responseBody = RetrofitManager.service?.uploadOneFile(str, part)?.await()
                        // The reply is parsed as JSON, and its "s" field decides the outcome.
                        val any = JSONObject(responseBody?.string()).get("s")
                        // A file is deleted only when "s" is the integer 1. Any other value keeps
                        // the file so it can be sent again.
                        if (any is Int && any ==1){
                            Timber.e("上传成功")
                            file.delete()
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /*
    下载图片
     */

    fun downAdsPic(url: String, filepath: String) {
        try {
            // The ads directory is created on the calling thread before the download starts.
            val file = File(DataConstants.ads_Path)
            if (!file.exists()) {
                file.mkdirs()
            }
            // filepath is resolved relative to DataConstants.ads_Path.
            val picFile = File(DataConstants.ads_Path, filepath)
            CoroutinesUtils.ioThread {
                try {
                    // Without network or with a null response, nothing is written, so picFile
                    // keeps whatever it held before.
                    RetrofitManager.service?.getImg(url)?.await()?.byteStream()?.use {
                        picFile.writeBytes(it.readBytes())
                    }
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: Exception) {
            Timber.e("下载图片异常")
        }
    }

    fun downFace(url: String, result: (Bitmap) -> Unit) {
        try {
            // Only URLs starting with "http" are fetched, which includes https. Others are ignored
            // without any callback or log.
            if (url.startsWith("http")) {
                // This helper uses CoroutinesUtils.launch instead of ioThread.
                CoroutinesUtils.launch {
                    Timber.e("下载的人脸地址是:$url")
                    try {
                        // The outer apply runs on a nullable ByteArray, so both the logging and
                        // the size test below handle a missing body.
                        RetrofitManager.service?.getImg(url)?.await()?.byteStream()?.use { it.readBytes() }.apply {
                            Timber.e("下载的人脸 - byteArray.size = ${this?.size}")
                            this?.apply {
                                // Bodies of 500 bytes or fewer are not decoded. A 320-byte reply
                                // is only logged, while a 4_000-byte one is decoded and passed to
                                // result.
                                if (size > 500){
                                    val bitmap = BitmapFactory.decodeByteArray(this, 0, size)
                                    Timber.e("下载的人脸count = ${++count}")
                                    result(bitmap)
                                }else{
                                    Timber.e("下载的人脸 - byteArray.size 小于500了")
                                }
                            }?: kotlin.run {
                                Timber.e("下载的人脸 - byteArray = null ")
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e("下载的人脸 - 报错信息下载的人脸 - 报错信息 = ${e.message}}  url = $url")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("下载的人脸 - 报错信息下载的人脸 - 报错信息 = ${e.message}}  url = $url")
        }
    }

    /*
    人脸下载图片
     */
    @Throws(IOException::class)
    inline fun downFace(url: String, userId: String, crossinline result: (File) -> Unit) {
        // 先删除本地文件
        val file = File("${DataConstants.face_Path}")
        // mkdirs also creates any missing parent directories of face_Path.
        if (!file.exists()){
            file.mkdirs()
        }
        // Each user gets one file, userId.jpg, which every download for that user replaces.
        val picFile = File(file.path + "/" + userId + ".jpg")
        // An existing file is emptied before the request is made. If the URL does not start with
        // "http" or the download fails, an empty file for that user is left behind.
        if (picFile.exists()) {
            picFile.delete()
            picFile.createNewFile()
        }
        if (url.startsWith("http")) {
            CoroutinesUtils.ioThread {
                try {
                    RetrofitManager.service?.getImg(url)?.await()?.byteStream()?.use {
                        picFile.writeBytes(it.readBytes())
                        // result is called on the IO thread right after the bytes are written, and
                        // never when the service or response is null.
                        result(picFile)
                    }
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        }
    }

    /*
    上报检测信息
     */

    fun checkAllInfo(url: String, jsonParam: RequestBean<HashMap<String, Any>>) {
        try {
            CoroutinesUtils.ioThread {
                if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                try {
                    // The reply is awaited and discarded; only exceptions are logged.
                    RetrofitManager.service?.checkAllInfo(
                        url + "teacherPc/terminal/checkAllInfoCount",
                        jsonParam
                    )?.await()
                } catch (e: Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     *上报一键检测任务
     */
    fun updateCheckTask(url: String, jsonParam:HashMap<String, Any>) {
        try {
            CoroutinesUtils.ioThread {
                if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                try {
                    RetrofitManager.service?.updateCheckTask(
                        url + "system/terminal/updateCheckTask",
                        jsonParam
                    )?.await()
                    // Success is logged once await returns without throwing, whatever the server's
                    // reply says.
                    Timber.e("一键检测  上报服务器  成功 ")
                } catch (e: Exception) {
                    Timber.e(e.message.toString())
                    Timber.e("一键检测  上报服务器  失败 ${e.message} ")
                }
            }
        } catch (e: java.lang.Exception) {
            Timber.e("一键检测  上报服务器  失败 ${e.message} ")
            e.printStackTrace()
        }
    }

    /*
    检测后台是否存在配置文件 存在则下发配置文件
     */

    fun checkisHaveConfig(url: String) {
        try {
            CoroutinesUtils.ioThread {
                if (!NetworkUtil.isNetworkAvailable()) return@ioThread
                try {
                    // The request is sent with the CPU serial from AppUtils.getCPUSerial, and its
                    // reply is only logged.
                    val string =
                        RetrofitManager.service?.checkisHaveConfig("http://pc.vendor.example/system/terminal/checkisHaveConfig",
                            AppUtils.getCPUSerial())?.await()
                    Timber.e("检测是否存在配置文件 存在则下发配置文件:$string")
                } catch (e: java.lang.Exception) {
                    Timber.e(e.message.toString())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /*
    上报读取数据
     */

    fun sendReadData( jsonParam:HashMap<String, Any?>) {
        try {
            CoroutinesUtils.ioThread {
                // There is no network check here. The awaited reply is only written to the log.
                val string =
                    RetrofitManager.service?.sendReadData("https://api.vendor.example/terminal/read-data/save",
                        jsonParam)?.await()
                Timber.e("检测是否存在配置文件 存在则下发配置文件:$string")

            }
        } catch (e: java.lang.Exception) {
            Timber.e("检测pc报读设备异常${ThrowableUtils.getFullStackTrace(e)}")
        }
    }

    inline fun checkWinPc(schoolId:String, crossinline success: (Boolean) -> Unit) {
        try {
            CoroutinesUtils.ioThread {
                // success receives the data field only when the service, response and data are all
                // non-null. Otherwise nothing is called.
                RetrofitManager.service?.checkWinPc("https://api.vendor.example/terminal/config/check-pc",schoolId)?.await()?.data?.apply {
                    success(this)
                }
            }
        } catch (e: java.lang.Exception) {
            Timber.e("检测pc报读设备异常${ThrowableUtils.getFullStackTrace(e)}")
        }
    }


    inline fun sendLocalTime(schoolId:String,mac:String,macName:String,time:String) {
        try {
            // The ping-based check from utilcode runs on the calling thread before the coroutine
            // starts. Other helpers instead check NetworkUtil inside their coroutines.
            if (!NetworkUtils.isAvailableByPing()) {
                Timber.e("时间检测异常,网络不通")
                return
            }
            CoroutinesUtils.ioThread {
                // The four strings are sent exactly as given, and the reply is discarded.
                RetrofitManager.service?.sendLocalTime("https://api.vendor.example/terminal/config/check-time",schoolId,mac,macName,time)?.await()
            }
        } catch (e: java.lang.Exception) {
            Timber.e("时间检测异常日志异常${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}
