/*
 * Uploads pending attendance pictures (rows with status=0) to OSS one at a time. It first deletes
 * rows whose local file is missing, not a regular file, or under 100 bytes. It then fetches the
 * OSS configuration and uploads the first remaining picture. Each success deletes the file and row
 * and recurses to the next, and each failure bumps retryCount. isUpLoadOssImage is cleared
 * whenever the chain stops.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.bean.AttendacePicBean
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.ossutil.OssUtil
import com.blankj.utilcode.util.FileUtils
import org.litepal.LitePal
import timber.log.Timber
import java.io.File

internal fun BaseService.startUpOssImages() {
    var attendanceListByStatus = LitePal.where("status=0").find(AttendacePicBean::class.java)
    Timber.e("OSS 观察 - startUpOssImages 获取本地待上传图片数量 1= ${attendanceListByStatus.size}")
    for (attendancePic in attendanceListByStatus) {
        // The first character of pic is dropped, so "/a/b.jpg" becomes root_Path + "a/b.jpg". The
        // same stripped path is the OSS key.
        val filePath = DataConstants.root_Path + attendancePic.pic.substring(1, attendancePic.pic.length)
        val file = File(filePath)
        if (!file.exists() || !file.isFile || FileUtils.getFileLength(filePath) < 100) {
            Timber.e("OSS 观察 - startUpOssImages 本地没有 或者不是文件 删除数据库= $filePath")
            attendancePic.delete()
        }
    }

    // Querying again leaves out the rows just deleted.
    attendanceListByStatus = LitePal.where("status=0").find(AttendacePicBean::class.java)
    Timber.e("OSS 观察 - startUpOssImages 获取本地待上传图片数量 2= ${attendanceListByStatus.size}")
    if (attendanceListByStatus != null && attendanceListByStatus.size > 0) {
        Timber.e("OSS 观察 - 开始获取oss 配置文件")
        getOssBean({
            Timber.e("OSS 观察 - 获取oss 配置文件 成功  成功开始上传")
            // Each call uploads only the first row, and the recursion in the callbacks walks the
            // rest.
            val firstPic = attendanceListByStatus[0]

            val ossPath = firstPic.pic.substring(1, firstPic.pic.length)
            val path = DataConstants.root_Path + ossPath
            val file = File(path)
            OssUtil.uploadImg(applicationContext, ossPath, path, it, {
                Timber.e("OSS 观察 - 上传照片成功-  $ossPath")
                file.delete()
                firstPic.delete()
                startUpOssImages()

            }
            ) {
                Timber.e("OSS 观察 - - 上传照片失败-  $ossPath")
                Timber.e("OSS 观察 - - 上传照片失败-  ${it.message}")

                // Status stays 0, so the retry picks this same row again.
                firstPic.retryCount++
                firstPic.saveOrUpdate("pic=?", firstPic.pic)
                // At most sendTimes tries in a row; the next attendance batch starts the upload again.
                if (firstPic.retryCount < sendTimes) startUpOssImages() else this.isUpLoadOssImage = false
            }
        }, {
            Timber.e("OSS 观察 - 获取oss 配置文件 失败 ")
            this.isUpLoadOssImage = false
        })
    } else {
        this.isUpLoadOssImage = false
    }

}
