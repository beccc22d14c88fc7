/*
 * Works out an off time today and an on time on the next day, moved on by hours, and hands both to
 * SmdtManager. One board takes them as arrays of year, month, day, hour and minute, the other as
 * "yyyy-MM-dd HH:mm" text. Each entry point creates SmdtManager with the application context
 * before the call.
 */
package com.oblenix.terminal_base.utils.otherUtil

import android.app.smdt.SmdtManager
import com.oblenix.terminal_base.application.BaseApplication
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 定时开关机：今天下班时间（workEndTime）关机，次日上班时间（workBeginTime）再往后 hours 小时开机，
 * 交给主板接口执行。时间格式 "HH:mm:ss"（或 "HH:mm"）
 */
class SMTAutoBootUtil {

    /**
     * 一般主板
     */
    fun power_on(endTime: String, beginTime: String, hours: Int) {
        val off = offTime(endTime)
        val on = onTime(beginTime, hours)
        Timber.e("定时开关机 关机 ${format(off)} 开机 ${format(on)}")
        SmdtManager.create(BaseApplication.context)
        SmdtManager.setPowerOnOff(toArray(on), toArray(off))
    }

    /**
     * WTA83X 主板
     */
    fun setCodeboot(endTime: String, beginTime: String, hours: Int) {
        val off = offTime(endTime)
        val on = onTime(beginTime, hours)
        Timber.e("定时开关机 WTA83X 关机 ${format(off)} 开机 ${format(on)}")
        SmdtManager.create(BaseApplication.context)
        SmdtManager.setTimingSwitch(format(off), format(on))
    }

    /** 今天的下班时间 */
    private fun offTime(endTime: String): Calendar = at(Calendar.getInstance(), endTime)

    /** 次日的上班时间，再往后 hours 小时（跳过不运行的日子） */
    private fun onTime(beginTime: String, hours: Int): Calendar {
        val cal = at(Calendar.getInstance(), beginTime)
        cal.add(Calendar.DAY_OF_MONTH, 1)
        // For example, beginTime "07:30" with hours 2 gives tomorrow at 09:30; add carries past
        // midnight into the next day.
        cal.add(Calendar.HOUR_OF_DAY, hours)
        return cal
    }

    private fun at(cal: Calendar, time: String): Calendar {
        // Only hour and minute are read: "22:00:30" gives 22:00, "22" gives 22:00, and a part that
        // is not a number throws NumberFormatException.
        val parts = time.trim().split(":")
        cal.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
        cal.set(Calendar.MINUTE, parts.getOrNull(1)?.toInt() ?: 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /**
     * Calendar months start at 0, hence the +1.
     */
    private fun toArray(cal: Calendar) = intArrayOf(
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)
    )

    private fun format(cal: Calendar) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cal.time)
}
