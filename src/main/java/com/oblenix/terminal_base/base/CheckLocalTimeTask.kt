/*
 * Timer task that reports the device's current local time to the server through FuelHelper on each
 * run. It reports only when a ping shows the network is reachable. The school id and pad name come
 * from the stored config, and the report is skipped when no MAC address is stored.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils

import java.util.TimerTask

import timber.log.Timber

//检查本地实时时间的定时任务
class CheckLocalTimeTask : TimerTask() {
    override fun run() {
        if (NetworkUtils.isAvailableByPing()) { //有网络时才上报机器时间
            Timber.e("时间检测===开始上报机器时间了")
            val schoolId = PrefsHelper.config.school_id
            val padName = PrefsHelper.config.padName
            val mac = PrefsHelper.mac
            if (mac != null) {
                val current = TimeUtils.getNowString()
                FuelHelper.sendLocalTime(schoolId, mac, padName, current)
            }
        }
    }
}
