/*
 * Callback run after a batch of attendance records has been sent: it marks each one uploaded,
 * writes it back to the local database, then calls BaseApplication.refreshUpAtt().
 */
package com.oblenix.terminal_base.base

import android.text.TextUtils
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import timber.log.Timber

internal class AttendanceUploadCallback(val attendanceList: MutableList<AttendanceInfoBean>) : () -> Unit {
    override fun invoke() {
        Timber.e("打卡流程上传逻辑- 上传 ${attendanceList.size}条 刷卡记录成功 ")
        //精确更新

        Timber.e("打卡流程上传逻辑- 更新本地数据库状态 为已上传  开始")
        attendanceList.forEach {
            it.isUpload=true
            // Without a uuid the row is matched by create_time2 alone; with one, both fields must
            // match, so rows sharing a timestamp stay distinct.
            if (TextUtils.isEmpty(it.uuid)) {
                it.saveOrUpdate("create_time2=?", it.create_time2)
            } else {
                it.saveOrUpdate("create_time2=? and uuid=?", it.create_time2, it.uuid)
            }
        }

        BaseApplication.refreshUpAtt()
        Timber.e("打卡流程上传逻辑- 更新本地数据库状态 为已上传  结束")



    }
}
