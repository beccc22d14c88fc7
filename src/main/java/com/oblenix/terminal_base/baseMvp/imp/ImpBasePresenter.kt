/*
 * Turns card reads into on-screen results, voice prompts and stored attendance records, and also
 * drives the standby clock and standby ads. CardUtils.initSerialPort hands each card number to a
 * callback. The callback looks up the user through ImpBaseModel, decides whether to accept or
 * reject by user type and status, and then either posts a Message to handler, when one is set, or
 * calls the view on the main thread. testCardNew repeats that flow for a card number passed in
 * directly. isDestroy ends the clock loop started by initTimeTask. getDataCount summarises the
 * local LitePal database into a CountBean.
 */
package com.oblenix.terminal_base.baseMvp.imp

import android.os.Build
import android.os.Handler
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.baseMvp.BaseContract
import com.oblenix.terminal_base.baseMvp.BasePresenter
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.CountBean
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.ShowLogByEventUtil
import com.oblenix.terminal_base.utils.adsUtils.PlayAds
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.otherUtil.ttsUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.delay
import org.litepal.LitePal
import timber.log.Timber

open class ImpBasePresenter : BasePresenter<BaseContract.View>(), BaseContract.Presenter {
    /**
     * Created on first use and shared by the card flow, the standby callback and destroy, so every
     * path works against the same model instance.
     */
    val readCardModel: ImpBaseModel by lazy { ImpBaseModel() }
    /**
     * Set only by destroy and checked once per pass of the initTimeTask loop, so the loop can run
     * up to one more 15-second delay after destroy.
     */
    var isDestroy = false
    /**
     * When this is non-null, card results go out as messages instead of direct view calls. what=1
     * carries the rejected card number, what=2 carries an accepted type-1 user and what=3 carries
     * an accepted user of any other type.
     */
    var handler: Handler? = null //根据需要初始化

    override fun initCard() {
        // Runs once per card read, with the card number as it. The timing logs measure the
        // database lookup and the failure-reason lookup separately.
        CardUtils.initSerialPort {
            Timber.e("刷卡流程-----读取到卡号了 卡号 = $it")
            val t = System.currentTimeMillis()
            Timber.e("刷卡流程-----开始去数据库查找 卡号 = $it")
            Timber.e("刷卡流程-----开始去数据库查找 allCards = ${BaseApplication.allCards.size}")
            Timber.e("刷卡流程-----开始去数据库查找 allUsersByCards = ${BaseApplication.allUsersByCards.size}")
            ShowLogByEventUtil.showLog("all = ${BaseApplication.allCards.size}  -   ${BaseApplication.allUsersByCards.size}")
            // A null result means no user is matched to this card, which sends the flow to the
            // rejection branch below.
            val user = readCardModel.getUserByCard(it)
            Timber.e("刷卡流程-----卡号${it}查找数据库的时间整体花费 = ${(System.currentTimeMillis() - t)} 毫秒")
            if (user != null) {
                Timber.e("刷卡流程----卡号${it}-查到有用户信息 - 用户id ${user.userId} 用户name ${user.userName}")
                Timber.e("刷卡流程----卡号${it}-查到有用户信息 -展示给用户刷卡结果 ")
                // With no handler set, the view is updated inside CoroutinesUtils.mainThread,
                // since this callback is not assumed to run on the UI thread.
                if (handler == null) {
                    CoroutinesUtils.mainThread {
                        // Type 1 is accepted unless isOnJob is 2, and any other type is accepted
                        // only when studentStatus is 1. For example, type 1 with isOnJob 0 shows
                        // the teacher view, while type 2 with studentStatus 0 shows the fail view
                        // and speaks the rejection prompt.
                        when (user.type) {
                            1 -> {
                                if (user.isOnJob != 2) {
                                    mRootView?.showTeacherView(user)
                                } else {
                                    mRootView?.showFailView(1, it)
                                    // A prompt is only started when nothing is speaking, so a
                                    // swipe made during an earlier prompt gets no voice rather
                                    // than a queued one.
                                    if (!ttsUtils.speaking) {
                                        ttsUtils.speak("该卡未授权")
                                    }
                                }
                            }
                            else -> {
                                if (user.studentStatus != 1) {
                                    mRootView?.showFailView(1, it)
                                    if (!ttsUtils.speaking) {
                                        ttsUtils.speak("该卡未授权")
                                    }
                                } else {
                                    mRootView?.showStudentView(user)
                                }
                            }
                        }
                    }
                } else {
                    // Same accept or reject decision as the view branch, mapped onto the message
                    // codes documented on handler.
                    when (user.type) {
                        1 -> {
                            if (user.isOnJob != 2) {
                                handler?.obtainMessage(2, user)?.sendToTarget()
                            } else {
                                handler?.obtainMessage(1, it)?.sendToTarget()
                            }
                        }
                        else -> {
                            if (user.studentStatus != 1) {
                                handler?.obtainMessage(1, it)?.sendToTarget()
                            } else {
                                handler?.obtainMessage(3, user)?.sendToTarget()
                            }
                        }
                    }
                }
                // Same acceptance rule as the display branches above, so attendance is saved only
                // for users who were shown as accepted. The save runs on the io scheduler, the
                // emitted value is discarded and a failed save is only logged.
                if (user.type == 1 && user.isOnJob != 2 || user.type != 1 && user.studentStatus == 1) {
                    Observable.create<String> { emitter ->
                        readCardModel.saveAttendance(user, DataConstants.read_Card_Type, it, 0, false)
                        emitter.onNext("")
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { e -> Timber.e("刷卡流程-----保存考勤失败 ${e.message}") })
                }
                Timber.e("刷卡流程---卡号${it}--查到有用户信息 -主线完结 ")
            } else {
                Timber.e("刷卡流程---卡号${it}--没有查询到用户 -展示给用户刷卡结果 ")
                // The failure is shown before getCardInfo runs, so the screen result is not
                // delayed by the reason lookup.
                if (handler != null) {
                    handler?.obtainMessage(1, it)?.sendToTarget()
                } else {
                    CoroutinesUtils.mainThread {
                        mRootView?.showFailView(1, it)
                    }
                }
                Timber.e("刷卡流程--卡号${it}---没有查询到用户 开始查找失败原因 并播放语音- ")
                val t = System.currentTimeMillis()
                // The flag only chooses which prompt to speak. Flags 3, 1 and 0 each have their
                // own text, and any other value, such as 2 or -1, falls back to the same prompt
                // used for rejected users above.
                val flag = readCardModel.getCardInfo(it)
                var result = when (flag) {
                    3 -> {
                        "该卡已停用"
                    }
                    1 -> {
                        "该卡未绑定"
                    }
                    0 -> {
                        "卡号重复"
                    }
                    else -> "该卡未授权"
                }
                Timber.e("刷卡流程---卡号${it}--没有查询到用户 查找失败原因结束 语音播报$result 查询失败原因整体花费 = ${(System.currentTimeMillis() - t)} 毫秒")
                if (!ttsUtils.speaking) {
                    ttsUtils.speak(result)
                }
                Timber.e("刷卡流程-----没有查询到用户 开始异步去同步数据库 ")
                // A failed read is stored only when PrefsHelper.config.isBind is 1. An empty
                // string is emitted either way and ignored, and an exception in the save reaches
                // the error handler, which logs it.
                Observable.create<String> { emitter ->
                    if (PrefsHelper.config.isBind == 1) {
                        readCardModel.saveFailAttendance(it, false)
                    }
                    emitter.onNext("")
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { e -> Timber.e("刷卡流程-----保存考勤失败 ${e.message}") })
                Timber.e("刷卡流程--卡号${it}---没有查询到用户 主线完结- ")
            }
        }
    }

    /**
     * Runs the same flow as the initCard callback for a given card number on an io coroutine. The
     * only difference is that it passes true, where initCard passes false, as the last argument to
     * saveAttendance and saveFailAttendance.
     */
    fun testCardNew(cardNo: String) {
        // The whole lookup runs on an io coroutine, and view work is still moved to the main
        // thread as in initCard.
        CoroutinesUtils.ioThread {
            Timber.e("刷卡流程-----读取到卡号了 卡号 = $cardNo")
            val t = System.currentTimeMillis()
            Timber.e("刷卡流程-----开始去数据库查找 卡号 = $cardNo")
            val user = readCardModel.getUserByCard(cardNo)
            Timber.e("刷卡流程-----卡号${cardNo}查找数据库的时间整体花费 = ${(System.currentTimeMillis() - t)} 毫秒")
            if (user != null) {
                Timber.e("刷卡流程-----查到有用户信息 - 用户id ${user.userId} 用户name ${user.userName}")
                Timber.e("刷卡流程-----查到有用户信息 -展示给用户刷卡结果 ")
                if (handler == null) {
                    CoroutinesUtils.mainThread {
                        when (user.type) {
                            1 -> {
                                if (user.isOnJob != 2) {
                                    mRootView?.showTeacherView(user)
                                } else {
                                    mRootView?.showFailView(1, cardNo)
                                    if (!ttsUtils.speaking) {
                                        ttsUtils.speak("该卡未授权")
                                    }
                                }
                            }
                            else -> {
                                if (user.studentStatus != 1) {
                                    mRootView?.showFailView(1, cardNo)
                                    if (!ttsUtils.speaking) {
                                        ttsUtils.speak("该卡未授权")
                                    }
                                } else {
                                    mRootView?.showStudentView(user)
                                }
                            }
                        }
                    }
                } else {
                    when (user.type) {
                        1 -> {
                            if (user.isOnJob != 2) {
                                handler?.obtainMessage(2, user)?.sendToTarget()
                            } else {
                                handler?.obtainMessage(1, cardNo)?.sendToTarget()
                            }
                        }
                        else -> {
                            if (user.studentStatus != 1) {
                                handler?.obtainMessage(1, cardNo)?.sendToTarget()
                            } else {
                                handler?.obtainMessage(3, user)?.sendToTarget()

                            }
                        }
                    }
                }
                // Attendance is saved only for users shown as accepted, and here it is saved with
                // true as the last argument.
                if (user.type == 1 && user.isOnJob != 2 || user.type != 1 && user.studentStatus == 1) {
                    Observable.create<String> { emitter ->
                        readCardModel.saveAttendance(user, DataConstants.read_Card_Type, cardNo, 0, true)
                        emitter.onNext("")
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { e -> Timber.e("刷卡流程-----保存考勤失败 ${e.message}") })
                }
            } else {
                Timber.e("刷卡流程-----没有查询到用户 -展示给用户刷卡结果 ")
                // Rejection goes to handler as what=1 when one is set, otherwise to the fail view
                // on the main thread.
                if (handler != null) {
                    Timber.e("开始发送handler")
                    handler?.obtainMessage(1, cardNo)?.sendToTarget()
                } else {
                    CoroutinesUtils.mainThread {
                        mRootView?.showFailView(1, cardNo)
                    }
                }
                Timber.e("刷卡流程-----没有查询到用户 开始查找失败原因 并播放语音- ")
                val t = System.currentTimeMillis()
                val flag = readCardModel.getCardInfo(cardNo)
                var result = when (flag) {
                    3 -> {
                        "该卡已停用"
                    }
                    1 -> {
                        "该卡未绑定"
                    }
                    0 -> {
                        "卡号重复"
                    }
                    else -> "该卡未授权"
                }
                Timber.e("刷卡流程-----没有查询到用户 查找失败原因结束 语音播报$result 查询失败原因整体花费 = ${(System.currentTimeMillis() - t)} 毫秒")
                if (!ttsUtils.speaking) {
                    ttsUtils.speak(result)
                }
                // Same failed-read save as initCard, guarded by isBind, but passing true.
                Observable.create<String> { emitter ->
                    if (PrefsHelper.config.isBind == 1) {
                        readCardModel.saveFailAttendance(cardNo, true)
                    }
                    emitter.onNext("")
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { e -> Timber.e("刷卡流程-----保存考勤失败 ${e.message}") })
            }
        }
    }


    override fun startStand() {
        // The model decides when standby begins and calls back, and the view then switches to its
        // standby screen.
        readCardModel.startStand {
            mRootView?.showStandView()
        }
    }

    override fun initTimeTask() {
        // Runs on its own named thread. The first updateTime is posted immediately, then once
        // every 15000 ms until isDestroy is true.
        CoroutinesUtils.newSingleThread("updateTime") {
            while (!isDestroy) {
                CoroutinesUtils.mainThread {
                    mRootView?.updateTime()
                }
                delay(15000)
            }
        }
    }

    /**
     * The two checks are independent, so a model can play picture ads, text and web ads, both, or
     * neither.
     */
    override fun showStandAds() {
        var standAdsCanPlay = checkIsCanPlay()
        Timber.e("广告--checkIsCanPlay-${standAdsCanPlay}-")
        if (standAdsCanPlay) {
            PlayAds.playStandPicAds {
                CoroutinesUtils.mainThread {
                    mRootView?.showStandAds(it)
                }
            }
        }
        standAdsCanPlay = checkIsCanPlayByCpu()
        Timber.e("广告--checkIsCanPlayByCpu-${standAdsCanPlay}-")
        if (standAdsCanPlay) {
            PlayAds.playTextAds {
                CoroutinesUtils.mainThread {
                    mRootView?.showStandText(it)
                }
            }
            PlayAds.playStandWebAds {
                CoroutinesUtils.mainThread {
                    mRootView?.showWebAds(it)
                }
            }
        }
    }

    /**
     * Picture ads are allowed on every model except exact matches of the two names. The match is a
     * case-sensitive equality check, so "PD805S_A" is blocked but "pd805s" is allowed.
     */
    private fun checkIsCanPlay(): Boolean {
        var standAdsCanPlay = true
        val cpuName = Build.MODEL
        val ignoreModel = arrayOf("PD805S_A", "pd805")
        if (cpuName in ignoreModel) {
            standAdsCanPlay = false
        }
        return standAdsCanPlay
    }

    /**
     * Only the models listed here play text and web ads.
     */
    private fun checkIsCanPlayByCpu(): Boolean {
        var standAdsCanPlay = false
        val cpuName = Build.MODEL
        Timber.e("广告--cpuName-${cpuName}-")
        // Build.MODEL must equal one of these strings exactly. For example, "3288" alone does not
        // match.
        val playModels = arrayOf("3280", "3288F", "3288A")
        if (cpuName in playModels) {
            standAdsCanPlay = true
        }
        return standAdsCanPlay
    }

    /**
     * The flag is set first so the clock loop stops at its next check, and then the model and the
     * serial port are released.
     */
    override fun destroy() {
        isDestroy = true
        readCardModel.destroy()
        CardUtils.destroy()
    }

    /**
     * Counts distinct ids rather than rows. Two rows with the same userId count once, and a type-1
     * user is counted unless isOnJob is 2.
     */
    fun getDataCount(): CountBean {
        val bean = CountBean()
        val allUsers = LitePal.findAll(User::class.java)
        val studentList = mutableListOf<String>()
        val teacherList = mutableListOf<String>()
        val parentList = mutableListOf<String?>()
        for(user in allUsers){
            if(user.type != 1){
                // A user of any type other than 1 is counted only when studentStatus is 1. The
                // parentId, however, is collected regardless of status.
                if(!studentList.contains(user.userId) && user.studentStatus == 1){
                    studentList.add(user.userId)
                }
                // parentList accepts null, so all users without a parentId together add one to
                // parentCount.
                if(!parentList.contains(user.parentId)){
                    parentList.add(user.parentId)
                }
            }else{
                if(!teacherList.contains(user.userId) && user.isOnJob != 2){
                    teacherList.add(user.userId)
                }
            }
        }
        bean.isBind = PrefsHelper.config.isBind
        // The mac field is filled from AppUtils.getCPUSerial.
        bean.mac = AppUtils.getCPUSerial()
        bean.cardNum = getRealCardCount()
        bean.studentCount = studentList.size.toString()
        bean.teacherCount = teacherList.size.toString()
        bean.parentCount = parentList.size.toString()
        // The result is also stored in BaseApplication.countBean, so other code reads the latest
        // counts without querying again.
        BaseApplication.countBean = bean
        return  bean
    }


    fun getRealCardCount(): String {
        // Counts only CardUser rows whose status column is "1", returning "0" when the query gives
        // null or an empty list.
        val cardList = LitePal.where("status=?","1").find(CardUser::class.java)
        return if(cardList == null || cardList.isEmpty()){
            "0"
        }else{
            "${cardList.size}"
        }
    }
}
