package com.oblenix.terminal_base.application

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.CountBean
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.DataInner
import org.litepal.LitePal
import timber.log.Timber

/**
 * The Application: sets up LitePal and logging, and holds the state the screen, the presenter and
 * the service share.
 */
class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        LitePal.initialize(this)
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        /** 卡号对应的用户信息, keyed by cpuNo (the map in DataInner) */
        var allCards: MutableMap<String, CardUser>
            get() = DataInner.allCards
            set(value) { DataInner.allCards = value }

        /** 全部人员, keyed by userId (the map in DataInner) */
        var allUsersByCards: MutableMap<String, User>
            get() = DataInner.allUsersByCards
            set(value) { DataInner.allUsersByCards = value }

        /** The terminal summary KeyStatusManager counts; null until the first count. */
        var countBean: CountBean? = null

        /** True while all users are being fetched and stored. */
        var isHandAllData = false

        /** Engineering mode: whether test swipes are stored (and so uploaded) like real ones. */
        var isNeedUpload = false

        var isNetWork = false

        /** True while attendance rows are being published and wait for the broker's ack. */
        var isSendAttention = false

        /** True while the engineering test controls are shown. */
        var isShowGongCheng = false

        var isSysNow = false

        /** Whether a swipe repeating a stored one within 60 s is dropped (and reported in engineering mode). */
        var needCheckSameOne = true

        /** Recounts the attendance rows not yet uploaded into countBean. */
        fun refreshUpAtt() {
            countBean?.recordUnUpload = LitePal.where("isUpload=?", "0").count(AttendanceInfoBean::class.java)
        }
    }
}
