/*
 * Logs an error through Timber, then appends it with a millisecond timestamp to a file in the log
 * folder named by device id, day and time of the call.
 */
package com.oblenix.terminal_base.utils.logger

import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 错误日志：写入日志目录 root_Path/log，由日志上传任务传到 OSS。
 * 文件名 "终端号_日期_时间.log"，上传到 terminal/logs/终端号/日期/时间.log
 */
object AliLog {

    fun sendErrorLog(msg: String) {
        // Logged before the try, so the message reaches Timber even when the file cannot be
        // written.
        Timber.e(msg)
        try {
            val now = Date()
            val dir = File(DataConstants.root_Path + "log")
            dir.mkdirs()
            // 文件名按 "_" 分三段，各段内不能再有 "_"
            val terminal = AppUtils.getCPUSerial().replace("_", "-")
            val name = terminal + "_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + "_" +
                    SimpleDateFormat("HHmmssSSS", Locale.US).format(now) + ".log"
            File(dir, name).appendText(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n"
            )
        } catch (e: Exception) {
            Timber.e("错误日志写入失败 ${e.message}")
        }
    }
}
