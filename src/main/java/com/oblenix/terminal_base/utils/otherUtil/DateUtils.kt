package com.oblenix.terminal_base.utils.otherUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates as the terminal stores and compares them: days "yyyy-MM-dd" (wordDay), times
 * "yyyy-MM-dd HH:mm:ss" (create_time2, the ads' begin_time/end_time), clock times "HH:mm:ss" or "HH:mm"
 * (the speak windows' beginTime/endTime).
 */
object DateUtils {
    private const val DAY = "yyyy-MM-dd"
    private const val TIME = "yyyy-MM-dd HH:mm:ss"
    private val WEEK = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    private fun format(pattern: String, date: Date = Date()) = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** "2026年12" for "2026年12月17日" */
    fun getYearMonth(): String = format("yyyy年M")

    fun getDay(): String = format("d")

    fun getWeek(): String = WEEK[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]

    fun nowDayFormat(): String = format(DAY)

    fun nowFormat(): String = format(TIME)

    @JvmStatic
    fun yesterdayDayFormat(): String = format(DAY, Date(System.currentTimeMillis() - 24 * 3600 * 1000L))

    @Throws(ParseException::class)
    fun stringToDate(time: String): Date = SimpleDateFormat(TIME, Locale.getDefault()).parse(time)!!

    /** A date, with or without its time of day; a bare day stands for its start. */
    private fun parseDate(date: String): Date? {
        for (pattern in arrayOf(TIME, "yyyy-MM-dd HH:mm", DAY)) {
            try {
                return SimpleDateFormat(pattern, Locale.getDefault()).apply { isLenient = false }.parse(date.trim())
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /** Today at the clock time "HH:mm:ss" or "HH:mm". */
    @Throws(ParseException::class)
    private fun todayAt(clock: String): Date {
        val pattern = if (clock.trim().count { it == ':' } == 2) "HH:mm:ss" else "HH:mm"
        return SimpleDateFormat("$DAY $pattern", Locale.getDefault()).parse(nowDayFormat() + " " + clock.trim())!!
    }

    /** Whether now lies in today's window beginTime..endTime. */
    @Throws(ParseException::class)
    fun checkIsReadTime(beginTime: String, endTime: String): Boolean {
        val now = Date()
        return !now.before(todayAt(beginTime)) && !now.after(todayAt(endTime))
    }

    /** Whether now lies in the window begin_time..end_time (a bare end day counts to its end). */
    fun checkArticleDate(beginTime: String, endTime: String): Boolean {
        val begin = parseDate(beginTime) ?: return false
        val now = Date()
        return !now.before(begin) && !checkEndTimeDate(endTime)
    }

    /** Whether end_time has passed. */
    fun checkEndTimeDate(endTime: String): Boolean {
        val end = parseDate(endTime) ?: return false
        val last = if (endTime.trim().length <= DAY.length) Date(end.time + 24 * 3600 * 1000L - 1) else end
        return Date().after(last)
    }
}
