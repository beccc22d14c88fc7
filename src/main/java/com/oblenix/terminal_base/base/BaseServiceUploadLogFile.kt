/*
 * Uploads at most one log file from the log folder under DataConstants.root_Path per call. It
 * waits for getOssBean, whose result is passed on to OssUtil, then takes the first file listFiles
 * returns, maps its a_b_c name to an OSS path, renames it to c and uploads it. Success deletes the
 * local copy and calls uploadLogFile. Each failure path raises the shared logRetryCount and calls
 * uploadLogFile only while the count stays below 3.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.ossutil.OssUtil
import com.blankj.utilcode.util.FileUtils
import timber.log.Timber
import java.io.File

/*************************************************************************************
 * <p>包          名： com.oblenix.terminal_base.base
 * <p>文 件 名： BaseServiceUploadLogFile
 * <p>描          述： 上传日志任务
 *************************************************************************************/
fun BaseService.uploadLogFileTask() {
    val files = File(DataConstants.root_Path + "log").listFiles()
    Timber.e("上传日志逻辑 files.size =  "+files?.size)
    // listFiles returns null when the folder is missing or unreadable, so nothing runs then.
    if (files != null && files.isNotEmpty() && files[0] != null) {
        try {
            getOssBean({
                val file = files[0]
                val fileName = file.name
                Timber.e("上传日志逻辑 fileName =  "+fileName)

                // 文件名格式：xxx_xxx_xxx，三段分别作为 oss 路径
                val fileNameList = fileName.split("_")
                // Example: a_b_c.log gives terminal/logs/a/b/c.log, while names with two or four
                // parts are deleted below.
                if (fileNameList.size == 3) {
                    val ossPath = "terminal/logs/" + fileNameList[0] + "/" + fileNameList[1] + "/" + fileNameList[2]
                    Timber.e("上传日志逻辑 ossPath =  "+ossPath)


                    // The file is renamed in its folder to its third segment, c.log in the
                    // example, and is then looked up again by that path.
                    FileUtils.rename(files[0], fileNameList[2])
                    val logFilePath = DataConstants.root_Path + "log" + File.separator + fileNameList[2]
                    val logFile = File(logFilePath)
                    Timber.e("上传日志逻辑 file.exists() =  "+logFile.exists())


                    if (logFile.exists()) {
                        OssUtil.uploadLogFile(applicationContext, ossPath, logFilePath, it, {
                            Timber.e("上传日志逻辑 - 上传成功-  "+ossPath)
                            logFile.delete()
                            Timber.e("上传日志逻辑 - 删除本地- "+logFilePath)
                            uploadLogFile()
                        }, {
                            Timber.e("上传日志逻辑 - 上传失败-  "+it)
                            Timber.e("上传日志逻辑 - 上传失败-  "+ossPath)
                            // The file gets its a_b_c name back, so the retry uploads it again.
                            FileUtils.rename(logFile, fileName)

                            // Retry cap: counts 0 and 1 become 1 and 2 and retry, while count 2
                            // becomes 3 and stops.
                            logRetryCount = logRetryCount + 1
                            if (logRetryCount < 3) {
                                uploadLogFile()
                            }
                        })
                    } else {
                        // If the renamed file is not found at logFilePath, this counts as a retry.
                        logRetryCount = logRetryCount + 1
                        if (logRetryCount < 3) {
                            uploadLogFile()
                        }

                    }
                } else {
                    Timber.e("上传日志逻辑 名字不符合规则 删除")
                    // A misnamed file is deleted without changing logRetryCount.
                    file.delete()
                    uploadLogFile()
                }


            }, {
                Timber.e("上传日志逻辑 获取 oss失败 =  "+it)
                logRetryCount = logRetryCount + 1
                if (logRetryCount < 3) {
                    uploadLogFile()
                }
            })
        } catch (e: Exception) {
            Timber.e("上传日志逻辑 获取 oss发生错误 =  "+e.message)
            logRetryCount = logRetryCount + 1
            if (logRetryCount < 3) {
                uploadLogFile()
            }
        }
    }


}
