/*
 * Runs as a long-lived Android service that keeps a terminal's local copy of users, cards, faces
 * and ads in step with a backend, and pushes attendance records back to it. onCreate reads the
 * stored TerminalConfig and starts several timers: a RabbitMQ heartbeat, a five-minute full roster
 * check (checkAll), a Windows-PC check and a one-shot clock check. Task handlers such as
 * configTask, updateSomeUser and deleteUser change the LitePal tables and the in-memory maps
 * BaseApplication.allUsersByCards and BaseApplication.allCards together. Face work is routed
 * through open hooks such as registerFace and deleteUserFaceById. The shared flags
 * BaseApplication.isHandAllData, isSysNow, isSendAttention and isNetWork keep jobs from
 * overlapping, and isDestroy stops the background loops after onDestroy.
 */
package com.oblenix.terminal_base.base

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.AttendacePicBean
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.DeleteParentBean
import com.oblenix.terminal_base.bean.RequestBean
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.bean.UserFailBean
import com.oblenix.terminal_base.utils.DataStatusUtl
import com.oblenix.terminal_base.utils.RabbitMqUtils
import com.oblenix.terminal_base.utils.adsUtils.adsUtils
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.apputils.AudioMngHelper
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.networkutils.NetworkUtil
import com.oblenix.terminal_base.utils.networkutils.RetrofitManager
import com.oblenix.terminal_base.utils.otherUtil.ttsUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.litepal.LitePal
import timber.log.Timber
import com.oblenix.terminal_base.base.startRabbitTaskListener as rabbitTaskListenerTask
import com.oblenix.terminal_base.base.startUpOssImages as ossImagesTask

/**
 * 功能描述：基础服务,基础逻辑
 */
open class BaseService : Service() {
    internal var isUpLoadOssImage = false //是否正在上传oss中
    /**
     * Subscription of the heartbeat interval; startHeart disposes it before it subscribes again,
     * so only one heartbeat runs at a time.
     */
    var disposable: Disposable? = null
    /**
     * Subscription of the five-minute roster timer; checkAll also treats a live subscription here
     * as permission to run its network fetch.
     */
    var disposableCheckAll: Disposable? = null
    /**
     * Disposed by stopCheckWindowsPcTimer and onDestroy whenever it is set and not already
     * disposed.
     */
    var disposableCheckWinPc: Disposable? = null
    val audioHelper by lazy { AudioMngHelper(this) }
    /**
     * Guard set by the roster timer before it calls checkAll; every checkAll path that finishes or
     * gives up must reset it, or later ticks are skipped.
     */
    var isCheckAllNow = false
    val TagName = "所有检测"
    /**
     * Counts upload passes while an attendance batch is still marked as sending; at 8 the send
     * flag is forced clear, as traced in startUploadAttendanceTask.
     */
    var startUploadAttendanceTaskRetryCount: Int = 0
    /**
     * Reset to 0 in checkConfig right before each log upload starts.
     */
    var logRetryCount: Int = 0
    /**
     * Holds the timer for the clock check so onDestroy can cancel it.
     */
    private var localTime: Timer? = null

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    /**
     * Set in onDestroy; the attendance loop, startUpOssImages and the checkAll coroutine read it
     * to stop their work.
     */
    var isDestroy = false

    /**
     * Order matters here: checkConfig runs first so the timers and tasks that follow read a stored
     * config, and it may already start a user sync when a bound terminal has an empty User table.
     */
    override fun onCreate() {
        super.onCreate()
        Timber.e("服务-后台观察-启动了")
        isDestroy = false
        ttsUtils.initTTS(this)
        checkConfig()
        initCheckTimer()
        initCheckWindowsPcTimer()
        checkLocalTime()
        startBackgroundTasks()
        DataStatusUtl.getInstance().init()
    }

    /**
     * 读取本地配置文件
     * 初始化人员等数据
     */
    open fun checkConfig() {
        // A terminal with no server URL asks the backend for a config, but only while the network
        // is up. A bound terminal applies the config, uploads logs and fills an empty roster. A
        // pending update task is then reported only if it was stored less than ten minutes ago.
        var localConfig = PrefsHelper.config
        Timber.e("初始化内容打印结果 = $localConfig")
        // With no network and no config, neither branch does anything here; the heartbeat calls
        // checkConfig again on each beat until a config exists.
        if (localConfig.data_server_url.isEmpty() && NetworkUtil.isNetworkAvailable()) { //没有配置文件，并且网络正常
            Timber.e("本地没有配置文件  检测后台是否存在") //去后台取得配置
            FuelHelper.checkisHaveConfig(localConfig.data_server_url)
        } else { // 本地有配置文件
            Timber.e("本地有配置文件  设置报读声音开关机等配置")
            // An unbound terminal that has a config skips setConfig, the log upload and the roster
            // fill.
            if (localConfig.isBind == 1) { //已经绑定
                setConfig(localConfig)
                Timber.e("上传日志逻辑 开始")
                logRetryCount = 0 //上传错误日志
                uploadLogFile()
                // The full sync only starts from here when the User table is empty; a partial
                // roster is left for the periodic checkAll to reconcile.
                if (LitePal.count(User::class.java) == 0) {
                    getAllUser(null) //取同步人员
                }
            }
        }
        val updateBean = PrefsHelper.updateBean
        // The value 999 in both type and time marks the default TaskBean, which means no update
        // task is stored.
        if (updateBean.type != 999 && updateBean.time != 999L) { //有存储的更新任务
            // The window is 10*60*1000 = 600000 ms. A task stored 4 minutes ago (240000 ms) gets
            // its status reported; one stored 12 minutes ago (720000 ms) is not reported, but it
            // is still cleared on the next line.
            if ((System.currentTimeMillis() - updateBean.time) <= 10 * 60 * 1000) { //时间是在10分钟之内的才升级
                FuelHelper.updateTaskStatus(localConfig.data_server_url, getUpdateTaskStatusJson(updateBean.id, updateBean.type))
            }
            // The stored task is always replaced with a default TaskBean, so each update task is
            // reported at most once, even when it is past the window.
            PrefsHelper.updateBean = TaskBean()
        }
        Timber.e("配置文件localConfig==mq_server_url=" + localConfig.mq_server_url)
    }

    /**
     * 上传日志
     */
    internal fun uploadLogFile() {
        // When the network is down nothing is scheduled and no retry is queued; the next
        // checkConfig call on a bound terminal tries again.
        if (NetworkUtil.isNetworkAvailable())
            CoroutinesUtils.ioThread { uploadLogFileTask() }
    }

    /**
     *  心跳机制 rabbitmq
     */
    fun startHeart() {
        // The old subscription is disposed first, so a call from configTask after a heartbeat
        // change replaces the timer instead of adding a second one.
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable?.dispose()
            }
        }
        var timeSplit = PrefsHelper.config.HeartTimeSplit.toLong()
        // The interval has a floor of 10 seconds: a configured HeartTimeSplit of 5 becomes 10, and
        // 30 stays 30.
        if (timeSplit < 10) {
            timeSplit = 10L
        }
        Timber.e("MQ观察 - 心跳timer - 启动 ")
        Timber.e("MQ观察 - 心跳timer - 心跳时间 =  $timeSplit 秒")
        // The first beat comes 10 s after subscribing, then one every timeSplit*1000 ms on an io
        // thread, so onNext must not touch views.
        Observable.interval(10000L, timeSplit * 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        val networkAvailable = NetworkUtil.isNetworkAvailable()
                        // Every beat refreshes the shared network flag that allAdsTask reads.
                        BaseApplication.isNetWork = networkAvailable
                        Timber.e("服务-后台观察-心跳timer")
                        // Without network nothing is published, but the shared flag was still
                        // updated to false above.
                        if (networkAvailable) {
                            RabbitMqUtils.basicPublish(DataConstants.MQ_Heart, getHeartJson(), HeartbeatSuccessLog)
                            val localConfig = PrefsHelper.config
                            // Until a config arrives, every beat also publishes an empty message
                            // to a queue named by the CPU serial and calls checkConfig again, so
                            // config lookup retries at the heartbeat rate.
                            if (localConfig.data_server_url.isEmpty()) {
                                Timber.e("没有配置文件")
                                Log.d("---mac-BaseService", "" + AppUtils.getCPUSerial())
                                RabbitMqUtils.basicPublish(AppUtils.getCPUSerial(), "", HeartbeatEmpty)
                                checkConfig()
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.e("心跳timer - onError = ${e.message} ${Thread.currentThread().name}")
                    }

                    override fun onComplete() {
                        Timber.e("心跳timer - onComplete ${Thread.currentThread().name}")
                    }
                })
    }

    /**
     * 开启rabbitmq任务监听
     */
    open fun startRabbitTaskListener() {
        // Runs the MQ listener on its own named single thread, so a blocking consumer loop does
        // not hold up the io pool used by other tasks.
        CoroutinesUtils.newSingleThread("getRabbitMsgTask") { rabbitTaskListenerTask() };
    }

    /**
     *  执行完毕后上报服务器处理状态
     */
    fun reportTaskStatus(taskBean: TaskBean) {
        // The status report uses the server URL that is stored at the time of the call, not the
        // one that was stored when the task arrived.
        val localConfig = PrefsHelper.config
        FuelHelper.updateTaskStatus(localConfig.data_server_url, getUpdateTaskStatusJson(taskBean.id, taskBean.type))
    }

    /**
     * 更新配置文件任务
     */
    open fun configTask(config: String) {
        Timber.e("更新配置文件===" + (Gson().toJson(config)))
        // The old config is read before the new one is saved, so the school id, heartbeat interval
        // and serial ports can be compared with their old values.
        var startTerminalConfig = PrefsHelper.config
        Timber.e("更新配置文件===原来的语速===" + startTerminalConfig.soundSpeed.toString())
        val schoolId: String? = startTerminalConfig.school_id
        try {
            var responseConfigBean = Gson().fromJson(config, TerminalConfig::class.java)//取得返回的配置对象
            Timber.e("更新配置文件===最新配置的语速===" + responseConfigBean.soundSpeed.toString())
            var initTime = startTerminalConfig.HeartTimeSplit
            // The new config is saved before any of the comparisons below, so if a later step
            // throws, the stored config is already the new one while only some follow-up actions
            // have run.
            PrefsHelper.config = responseConfigBean
            var nowSchoolId: String? = responseConfigBean.school_id
            var nowMq = responseConfigBean.mq_server_url
            Timber.e("更新配置文件nowMq======$nowMq")
            setConfig(responseConfigBean)
            // A school change wipes every user and resyncs the users and ads, because the roster
            // belongs to one school. Example: school_id "A" changed to "B" means deleteAllUser,
            // then getAllUser(null), then allAdsTask.
            if (schoolId != nowSchoolId) { //如果学校发生了变法
                deleteAllUser(); //删除所有人员
                getAllUser(null) //重新同步人员
                allAdsTask()
            }
            // The MQ host is compared with the live connection's host, not with the old config. On
            // a mismatch the connection is closed and a "changeMq" message is published to the
            // queue named by the CPU serial.
            if (RabbitMqUtils.hostName != nowMq) {
                Timber.e("更换了mq地址本地mq地址======" + RabbitMqUtils.hostName)
                Timber.e("更换了mq地址获取的mq地址======$nowMq")
                RabbitMqUtils.closeConnection() //关闭长链接
                RabbitMqUtils.basicPublish(AppUtils.getCPUSerial(), "changeMq", ConfigTaskEmpty)
            }
            // The heartbeat restarts only when its interval changed; startHeart re-reads the
            // interval from the config that was just saved.
            if (initTime != responseConfigBean.HeartTimeSplit) {
                startHeart()
            }
            if (startTerminalConfig.leftCardSerialPort != responseConfigBean.leftCardSerialPort || startTerminalConfig.rightCardSerialPort != responseConfigBean.rightCardSerialPort) {
            }
            Timber.e("更新配置文件成功" + responseConfigBean)
        } catch (e: Exception) {
            Timber.e("更新配置文件失败报错了 -> " + e.message)
        }

    }

    /**
     * 更新部分用户信息任务
     */
    open fun updateSomeUser(userListJson: String) {
        // Gson parses into an untyped List of generic maps. Each element is turned back into JSON
        // and parsed again as a User, which gives typed fields.
        val returnValue = Gson().fromJson(userListJson, List::class.java) //解析数据
        val updateUsers = ArrayList<User>()
        val immutableIterator = returnValue.iterator()
        while (immutableIterator.hasNext()) {
            val user = immutableIterator.next()
            var json = Gson().toJson(user)
            val newUser = Gson().fromJson<User>(json, User::class.java)
            // The local face check runs for every incoming user, before its row is compared or
            // saved.
            deleteUserFaceLocalCheck(newUser)
            // Rules for teachers. A teacher with no local row is queued. A changed face URL is
            // queued if the teacher is also someone's parent, or is not retired (isOnJob != 2); a
            // retired teacher's face is deleted instead. An unchanged URL is queued only when the
            // local row was retired and the server says the teacher is back.
            if (newUser.type == 1) {//如果是教师
                var oldUserList = LitePal.where("userId=?", newUser.userId).find(User::class.java)
                var oldChildList = LitePal.where("parentId=?", newUser.userId).find(User::class.java)
                if (oldUserList != null && oldUserList.size > 0) {
                    var oldFaceUser = oldUserList[0]
                    if (oldFaceUser.faceUrl != newUser.faceUrl) {//4-2如果服务器的人脸和本地的不一样
                        if (oldChildList != null && oldChildList.isNotEmpty()) //同时是家长，直接加入同步列表
                            updateUsers.add(newUser)
                        else {
                            if (newUser.isOnJob != 2) //未离退休
                                updateUsers.add(newUser) //直接加入同步列表去同步
                            else {//4-2-2离退休
                                deleteUserFaceById(newUser.userId)
                            }
                        }
                    } else {
                        if (newUser.isOnJob != 2 && oldFaceUser.isOnJob == 2) {//4-1具备人脸 具备路径 本地离退，服务器未离退  新增
                            updateUsers.add(newUser)
                        }
                        //具备人脸路径 本地也具备人脸路径 --->不用处理
                    }

                } else {//4-3 本地不存在这个老师
                    updateUsers.add(newUser)
                }
                BaseApplication.allUsersByCards.put(newUser.userId, newUser)
                // The row is upserted with userId as the key, so a teacher always has exactly one
                // row.
                newUser.saveOrUpdate(" userId=?", newUser.userId)
            } else {//如果是学生
                // Student rows are keyed by the pair userId and parentId, so one student has one
                // row per parent. A row is queued for face registration when it is new or its
                // faceUrl changed.
                var oldUserList = LitePal.where("userId=? and parentId=?", newUser.userId, newUser.parentId).find(User::class.java)
                if (oldUserList != null && oldUserList.isNotEmpty()) {//非新增
                    var oldFaceUser = oldUserList.get(0)
                    if ((oldFaceUser.faceUrl != newUser.faceUrl)) //2-2 人脸不同
                        updateUsers.add(newUser)//加入更新
                } else {//2-1 新增 --->更新
                    updateUsers.add(newUser)//加入更新
                }
                BaseApplication.allUsersByCards.put(newUser.userId, newUser)
                newUser.saveOrUpdate(" userId=? and parentId=?", newUser.userId, newUser.parentId)
            }
        }
        // Only the rows that need work go to the open registerFace hook, with type 0 and
        // isAllUserTask false.
        if (updateUsers.size > 0) {
            registerFace(updateUsers, 0, false)
        }
    }

    /**
     * 更新部分卡信息任务
     */
    open fun updateSomeCard(userListJson: String) {
        Timber.e("更新部分卡信息任务$userListJson")
        val returnValue = Gson().fromJson(userListJson, List::class.java) //解析数据
        val immutableIterator = returnValue.iterator()
        while (immutableIterator.hasNext()) {
            val cardUser = immutableIterator.next()
            var json = Gson().toJson(cardUser)
            // Same untyped-map round trip as in updateSomeUser, giving a typed CardUser.
            val newCard = Gson().fromJson<CardUser>(json, CardUser::class.java)
            // The memory map is keyed by cpuNo while the table row is keyed by cardNum, so both
            // fields must be present for the card to be found both ways.
            BaseApplication.allCards.put(newCard.cpuNo, newCard)
            newCard.saveOrUpdate(" cardNum=?", newCard.cardNum) //保存卡信息
        }
    }

    /**
     * 更新广告信息
     */
    open fun updateAds(userListJson: String) {
        Timber.e("更新广告信息任务${userListJson}")
        var adsBean = Gson().fromJson(userListJson, AdsBean::class.java)
        // The ad is upserted by ad_id. The delete that follows removes every ad row flagged
        // isDelete=2, including this one if it carries that flag.
        adsBean.saveOrUpdate(" ad_id=?", adsBean.ad_id)
        LitePal.deleteAll(AdsBean::class.java, "isDelete=2")
        // Only type 4 ads have images embedded in their text content, which are downloaded for
        // offline display.
        if (adsBean.type == 4) {
            val tempImgList = adsUtils.getImgListFromTextContent(adsBean.content)
            for (picUrl in tempImgList) {
                var url = picUrl.replaceAfter("jpg", "")
                Timber.e("网址:$url")
                // The file name is the last path segment of the cut URL ("b.jpg" in the example
                // above), but the download itself is given the full picUrl.
                var fileName = url.split("/").get(url.split("/").size - 1)
                FuelHelper.downAdsPic(picUrl, fileName);
            }
        }
    }

    /**
     * 删除广告信息
     */
    open fun deleteAds(adsJson: String) {
        val returnValue = Gson().fromJson(adsJson, List::class.java) //解析数据
        val immutableIterator = returnValue.iterator()
        while (immutableIterator.hasNext()) {
            var result = LitePal.deleteAll(AdsBean::class.java, "ad_id=?", immutableIterator.next().toString())
            Timber.e("删除广告了结果是" + result)
        }
    }

    /**
     * 卡号重复时每个卡号只保留一张，优先保留启用状态的卡
     */
    private fun sortCard(cards: List<CardUser>): List<CardUser> {
        // Cards whose number appears once keep their order. For each repeated number, only the
        // first card with status 1 is kept, or the last card if none has status 1, and it is
        // appended at the end. Example: [A(status 2), B, A(status 1), A(status 3)] gives repeat
        // numbers [A], the group A → [A2, A1, A3], keepIndex 1, and the result [B, A(status 1)].
        val cardNums = ArrayList<String>()
        val repeatCardNums = ArrayList<String>()
        for (oneCard in cards) {
            if (cardNums.contains(oneCard.cardNum)) {
                if (!repeatCardNums.contains(oneCard.cardNum)) {
                    repeatCardNums.add(oneCard.cardNum)
                }
            } else {
                cardNums.add(oneCard.cardNum)
            }
        }
        val resultList = ArrayList<CardUser>()
        val repeatCardMap = LinkedHashMap<String, ArrayList<CardUser>>()
        resultList.addAll(cards)
        val iterator = resultList.listIterator()
        while (iterator.hasNext()) {
            val oneCard = iterator.next()
            if (repeatCardNums.contains(oneCard.cardNum)) {
                if (repeatCardMap.containsKey(oneCard.cardNum)) {
                    repeatCardMap[oneCard.cardNum]?.add(oneCard)
                } else {
                    val sameCards = ArrayList<CardUser>()
                    sameCards.add(oneCard)
                    repeatCardMap[oneCard.cardNum] = sameCards
                }
                iterator.remove()
            }
        }
        val keepCards = ArrayList<CardUser>()
        for (entry in repeatCardMap) {
            val sameCards = entry.value
            // The default is the last card of the group; it is only replaced when a card with
            // status 1 is found.
            var keepIndex = sameCards.size - 1
            for (index in 0 until sameCards.size) {
                if (sameCards[index].status == 1) {
                    keepIndex = index
                    break
                }
            }
            keepCards.add(sameCards[keepIndex])
        }
        // The kept duplicates are appended after the unique cards, one per repeated number, in the
        // order each number first appeared.
        resultList.addAll(keepCards)
        return resultList
    }

    /**
     * 同步所有人员
     */
    @Synchronized
    open fun getAllUser(taskBean: TaskBean?) {
        Timber.e("所有用户更新流程--开始更新--")
        // @Synchronized serialises callers on this service instance. While a full sync holds
        // isHandAllData, the request is dropped, but a task that carries a TaskBean still gets its
        // status reported.
        if (BaseApplication.isHandAllData) {
            if (taskBean != null) {
                reportTaskStatus(taskBean)
            }
            return
        }
        val localConfig = PrefsHelper.config
        // The config is read on the caller's thread and handed to the task, so the task works with
        // the server URL as it was at the time of the call.
        CoroutinesUtils.ioThread { GetAllUserTask(this, localConfig, taskBean).run() }
    }

    /**
     * 更新所有广告
     */
    fun allAdsTask() {
        Timber.e("更新所有广告了")
        val localConfig = PrefsHelper.config
        // isNetWork is only refreshed by heartbeat beats, so this reads the network state from the
        // last beat, not a fresh check.
        if (BaseApplication.isNetWork) {
            FuelHelper.getAllAds(localConfig.data_server_url, getAllAdsJson(), success = AllAdsTaskSaveAds)
        }
    }

    /**
     * 删除终端
     */
    fun deleteTerminal() {
        Timber.e("删除终端添加到未绑定")
        // The users are wiped and the config is reset to a default TerminalConfig. The terminal is
        // then unbound, and checkConfig will look for a config again.
        deleteAllUser() //删除所有用户信息
        PrefsHelper.config = TerminalConfig()
        RabbitMqUtils.closeConnection() //关闭长链接
        RabbitMqUtils.basicPublish(AppUtils.getCPUSerial(), "changeMq", DeleteTerminalEmpty)
    }

    /**
     * 删除人员
     */
    fun deleteUser(data: String) {
        // The payload is a JSON array of user id strings; each id is handled both as a user and as
        // a parent.
        val userId = Gson().fromJson(data, Array<String>::class.java)
        Timber.e("观察推送-- 删除用户 删除了人员信息== $userId")
        for (id in userId) {
            var userList: List<User> = LitePal.where("userId=?", id).find(User::class.java)
            if (userList != null && userList.isNotEmpty()) {
                for (oneUser in userList) {//删除用户数据库和内存中的
                    // Teacher faces are stored by their own userId. Student rows hold their
                    // parent's face, so the face id for them is parentId.
                    if (oneUser.type == 1) {
                        deleteUserFaceById(oneUser.userId)
                        oneUser.delete()
                        BaseApplication.allUsersByCards.remove(oneUser.userId)
                    } else {
                        deleteUserFaceById(oneUser.parentId)
                        oneUser.delete()
                        BaseApplication.allUsersByCards.remove(oneUser.userId)
                    }
                }
            }
            // Any student row whose parentId is this id is removed together with that parent's
            // face. These rows are not taken out of allUsersByCards here.
            var childList: List<User> = LitePal.where("parentId=?", id).find(User::class.java)
            if (childList != null && childList.isNotEmpty()) {
                for (oneUser in childList) { //删除所有家长人脸
                    deleteUserFaceById(oneUser.parentId)
                    oneUser.delete()

                }
            }
            // Pending face-registration failures for this id are cleared last, so the retry logic
            // in checkAll does not queue a user who no longer exists.
            removeFailBean(id)
        }
    }

    /**
     * 删除错误队列
     */
    fun removeFailBean(userId: String) {
        // LitePal may return an empty list here; both empty and null mean there is nothing to
        // delete.
        val failUserList = LitePal.where("userId=?", userId).find(UserFailBean::class.java)
        if (failUserList != null && failUserList.size > 0) {
            for (oneBean in failUserList) {
                oneBean.delete()
            }
        }
    }

    /**
     * 删除全部人员
     */
    fun deleteAllInfo(taskBean: TaskBean?) {
        if (BaseApplication.isHandAllData) {
            if (taskBean != null) {
                reportTaskStatus(taskBean)
            }
        } else {
            // The users, cards and failure queue are cleared from the tables first. The
            // no-argument deleteUser hook then clears the faces, and getAllUser refetches
            // everything with the same TaskBean.
            LitePal.deleteAll(User::class.java)
            LitePal.deleteAll(CardUser::class.java)
            LitePal.deleteAll(UserFailBean::class.java)
            deleteUser()
            Timber.e("删除了人员信息、卡信息、人脸信息")
            getAllUser(taskBean)
        }

    }

    /**
     * 开始上传考勤，定时扫描数据库，上传云端
     */
    fun startUploadAttendanceTask() {
        // Runs forever on its own named thread. Each pass tries to send one batch, then waits 15
        // s; isDestroy is only checked after that wait, so shutdown can take up to one interval.
        CoroutinesUtils.newSingleThread("uploadAttendance") {
            while (true) {
                Timber.e("服务-后台观察-startUploadAttendanceTask")
                if (NetworkUtil.isNetworkAvailable()) {
                    var localConfig = PrefsHelper.config
                    Timber.e("打卡流程上传逻辑- 是否已绑定 = ${localConfig.isBind}")
                    if (localConfig.isBind == 1) {
                        Timber.e("打卡流程上传逻辑- 是否在同步到服务器中 = ${BaseApplication.isSendAttention}")
                        // If the send flag stays set, the count rises 1..8 over eight passes. On
                        // the ninth pass (about 135 s later) the flag is forced false and a new
                        // batch goes out.
                        if (startUploadAttendanceTaskRetryCount >= 8) {//连续8次没有回应，重置
                            if (BaseApplication.isSendAttention) {
                                BaseApplication.isSendAttention = false
                            }
                        } else startUploadAttendanceTaskRetryCount++
                        if (!BaseApplication.isSendAttention) {
                            // The count is reset whenever a batch may be sent, so it only counts
                            // passes where a send is still outstanding.
                            startUploadAttendanceTaskRetryCount = 0
                            // At most 25 records with isUpload "0" go out per pass. A backlog of
                            // 60 takes three sends, provided the records are marked uploaded
                            // between passes.
                            var attentionList: List<AttendanceInfoBean>? = LitePal.where("isUpload=?", "0").limit(25).find(AttendanceInfoBean::class.java)
                            if (attentionList != null && attentionList.size > 0) {
                                val attentionListJson = Gson().toJson(attentionList)
                                // The flag is set before publishing so that the next pass does not
                                // send the same records again while this batch is still in flight.
                                BaseApplication.isSendAttention = true
                                Timber.e("打卡流程上传逻辑-有考勤记录 获取本地数据量 " + attentionList.size + "条  开始去上传")
                                RabbitMqUtils.basicPublish(DataConstants.MQ_Attendance_Queue, attentionListJson, AttendanceUploadCallback(attentionList.toMutableList()))
                                // The picture records are stored right after the publish, whatever
                                // the result of the MQ send.
                                sendPicToOss(attentionList)
                            } else {
                                Timber.e("打卡流程上传逻辑- 无待上传记录 ")
                            }
                        }
                    }
                } else {
                    Timber.e("打卡流程上传逻辑- 网络异常，请检查网络 ")
                }
                // This is a coroutine delay, so the named thread is not blocked while waiting.
                delay(15 * 1000)
                if (isDestroy) break
            }
        }
    }

    /**
     * 开启上传oss任务
     */
    internal fun startUpOssImages() {
        // Once onDestroy has run, no new upload starts; the flag stays as it is.
        if (isDestroy) return
        // The flag is set before the coroutine launches, so sendPicToOss called again in the
        // meantime will not start a second upload.
        isUpLoadOssImage = true
        CoroutinesUtils.launch { ossImagesTask() }
    }

    /**
     * 储存和校验部分图片数据
     */
    private fun sendPicToOss(attendanceList: List<AttendanceInfoBean>?) {
        if (attendanceList == null || attendanceList.isEmpty()) return
        for (oneInfo in attendanceList) {
            // Only records that have a picture path are stored, keyed by that path, so sending the
            // same record twice leaves one picture row.
            if (oneInfo.pic.length > 0) {
                val attendanceBean = AttendacePicBean(oneInfo.type, oneInfo.sfType, oneInfo.pic, oneInfo.create_time2,0,0)
                attendanceBean.saveOrUpdate("pic=?", oneInfo.pic)
            }
        }
        // An upload is started only if none is marked running; new rows are otherwise left to the
        // upload that is already running.
        if (!isUpLoadOssImage)
            startUpOssImages()

    }

    /**
     * 检测卡和用户和广告数量
     */
    private fun checkAllInfo() {
        val localConfig = PrefsHelper.config
        var cardCount = LitePal.count(CardUser::class.java)
        var userCount = LitePal.where("isDelete=0").count(User::class.java)
        var adsCount = LitePal.where("isDelete=0").count(AdsBean::class.java)
        var params = hashMapOf<String, Any>()
        params.put("schoolId", localConfig.school_id)
        params.put("cardCount", cardCount)
        params.put("userCount", userCount)
        params.put("adsCount", adsCount)
        val jsonRequest = RequestBean("", params, PrefsHelper.config.data_token)
        val c = Calendar.getInstance()
        // 24小时制
        val hour = c.get(Calendar.HOUR_OF_DAY)
        if (hour == 15) {
            FuelHelper.checkAllInfo("", jsonRequest)
        }
    }

    /**
     * 删除家长关系
     */
    internal fun deleteParent(data: String?) {
        // Each element is a pair of userId and parentId. Only that one student-parent row is
        // deleted, and the parent's face is kept while any other row still names that parent.
        val returnList = Gson().fromJson(data, List::class.java) //解析数据
        if (returnList != null && returnList.isNotEmpty()) {
            for (map in returnList) {
                var parentJson = Gson().toJson(map)
                var bean = Gson().fromJson(parentJson, DeleteParentBean::class.java)
                if (bean != null) {
                    var parentList = LitePal.where("userId=? and parentId=?", bean.userId, bean.parentId).find(User::class.java)
                    if (parentList != null && parentList.isNotEmpty()) {
                        for (oneparent in parentList)
                            oneparent.delete()
                        var childList = LitePal.where("parentId=?", bean.parentId).find(User::class.java)
                        if (childList != null && childList.isNotEmpty()) {

                        } else {//没有孩子，删除人脸
                            // Once the last row for this parent is gone, nothing uses the parent's
                            // face, so it is removed from the face store.
                            deleteUserFaceById(bean.parentId)
                        }
                    }
                }
            }
        }
    }

    /**
     * 更改mq地址，如果当前是这个就切换到那个，那个切换到这个
     */
    internal fun changeMqAddress() {
        val localConfig = PrefsHelper.config
        if (localConfig.mq_server_url != "mq.terminal.example" && localConfig.mq_server_url != "mq.terminal.example") {
            localConfig.mq_server_url = "mq.terminal.example"
        } else {
            localConfig.mq_server_url = "agentmq.terminal.example"
        }
        // The changed host is saved before the connection closes, so the "changeMq" publish that
        // follows can connect to the host just chosen.
        PrefsHelper.config = localConfig
        RabbitMqUtils.closeConnection() //关闭长链接
        RabbitMqUtils.basicPublish(AppUtils.getCPUSerial(), "changeMq", ChangeMqAddressEmpty)
    }

    /**
     * 一键检测任务
     */
    internal fun checkTask() {
        Timber.e("一键检测  开始封装数据 ")
        // Builds one report of every teacher and student with their face and card state, plus card
        // errors and totals, and sends it to the server. Face data is only counted as usable when
        // it is more than 500 bytes long.
        val params: HashMap<String, Any> = HashMap()
        val resultList: ArrayList<Any> = ArrayList()
        val faceUserIds: ArrayList<String> = ArrayList()
        val parentIds: ArrayList<String> = ArrayList()
        val studentIds: ArrayList<String> = ArrayList()
        var faceUserCount: Int = 0
        // A teacher id is counted once toward faceUserCount, and only when its feature array is
        // longer than 500 bytes.
        val faceUsers: List<User> = LitePal.where("type=1").find(User::class.java)
        for (oneUser in faceUsers) {
            if (!faceUserIds.contains(oneUser.userId)) {
                faceUserIds.add(oneUser.userId)
                if (oneUser.faceFeature != null && oneUser.faceFeature!!.size > 500) faceUserCount++
            }
            var oneUserMaps: HashMap<String, Any> = HashMap();
            if (oneUser.type == 1) {
                // The label is "not uploaded" when there is no face URL. With a feature over 500
                // bytes it is "normal" unless the teacher is retired (isOnJob 2); everything else
                // is "abnormal".
                if (TextUtils.isEmpty(oneUser.faceUrl)) {
                    oneUserMaps.put("faceResult", "未上传")
                } else {
                    if (oneUser.faceFeature != null && oneUser.faceFeature!!.size > 500) {
                        if (oneUser.isOnJob == 2)
                            oneUserMaps.put("faceResult", "刷脸异常")
                        else
                            oneUserMaps.put("faceResult", "刷脸正常")
                    } else
                        oneUserMaps.put("faceResult", "刷脸异常")
                }
            }
            // The feature bytes are blanked on the loaded object before it goes into the report
            // map, so the report does not carry the raw face data; the row is not saved, so the
            // table keeps its features.
            oneUser.faceFeature = ByteArray(0)
            oneUserMaps.put("user", oneUser)
            oneUserMaps.put("cardList", checkCard(findCardList(oneUser)))
            resultList.add(oneUserMaps)
        }
        var studentsMaps: HashMap<String, Any> = HashMap();
        // Students are counted by face per parent: the first row seen for each parentId adds to
        // faceUserCount if its feature is over 500 bytes, the parent is not already counted as a
        // teacher, and isOnJob is not 2.
        val students: List<User> = LitePal.where("type=0").find(User::class.java)
        for (oneUser in students) {
            if (!parentIds.contains(oneUser.parentId)) {
                parentIds.add(oneUser.parentId)
                if (oneUser.faceFeature != null && oneUser.faceFeature!!.size > 500 && !faceUserIds.contains(oneUser.parentId) && oneUser.isOnJob != 2)
                    faceUserCount++
            }
            // studentCount counts distinct student ids with studentStatus 1 only; students with
            // other statuses are still listed in the report.
            if (!studentIds.contains(oneUser.userId) && oneUser.studentStatus == 1) {//确保学生只上报一次，并且是在园状态的才上报
                studentIds.add(oneUser.userId)
            }
            // studentsMaps only serves as a seen-set, so each student gets one entry even though
            // the table has one row per parent.
            if (studentsMaps.get(oneUser.userId) == null) {
                var oneUserMaps: HashMap<String, Any> = HashMap();
                // The parent list is gathered from every row of this student that has a non-empty
                // parentId, before this row's feature is blanked.
                var parents = findOneStudent(students, oneUser.userId)
                var parentMaps: ArrayList<Any> = ArrayList<Any>()
                for (p in parents) {
                    var o = HashMap<String, Any?>()
                    o.put("parentName", p.parentName)
                    o.put("parentId", p.parentId)
                    o.put("parentHeadPic", p.parentHeadPic)
                    o.put("faceUrl", p.faceUrl)
                    if (TextUtils.isEmpty(p.faceUrl)) {
                        o.put("faceDes", "未上传")
                    } else if (p.faceFeature != null && p.faceFeature!!.size > 500) {
                        o.put("faceDes", "刷脸正常")
                    } else {
                        o.put("faceDes", "刷脸异常")
                    }
                    parentMaps.add(o)
                }
                oneUser.faceFeature = ByteArray(0)
                oneUserMaps.put("user", oneUser)
                oneUserMaps.put("cardList", checkCard(findCardList(oneUser)))
                oneUserMaps.put("parentList", parentMaps)
                Timber.e("学生姓名" + oneUser.userName + " 家长列表" + parentMaps)
                resultList.add(oneUserMaps)
            }
            studentsMaps.put(oneUser.userId, oneUser.userId)
        }
        var cards: List<CardUser> = LitePal.findAll(CardUser::class.java)
        var resultCards: ArrayList<String> = ArrayList<String>()
        for (oneCard in cards) {
            // Status 2 and status 3 are always listed as errors. For other statuses, the card is
            // listed only if its user is missing, is a retired teacher, or is a student with
            // studentStatus 2.
            when (oneCard.status) {
                2 -> {
                    resultCards.add(oneCard.cardNum + " 停用 打卡异常")
                }
                3 -> {
                    resultCards.add(oneCard.cardNum + " 未绑定 打卡异常")
                }
                else -> {
                    var userList = LitePal.where("userId=?", oneCard.userId).find(User::class.java)
                    if (userList.size > 0) {
                        var user = userList[0]
                        if (user.type == 1 && user.isOnJob == 2) {
                            resultCards.add(oneCard.cardNum + " 绑定教师已离职 打卡异常")
                        } else if (user.type == 0 && user.studentStatus == 2) {
                            resultCards.add(oneCard.cardNum + " 绑定学生已离园 打卡异常")
                        }
                    } else {
                        resultCards.add(oneCard.cardNum + " 绑定用户未找到 打卡异常")
                    }
                }
            }
        }
        var terminalCount = HashMap<String, String>()
        // teacherCount is a fresh count of type=1 rows and cardCount is the size of the card
        // table, while faceCount is the total built up in the loops above.
        terminalCount.put("studentCount", studentIds.size.toString());
        terminalCount.put("teacherCount", LitePal.where("type=1").count(User::class.java).toString())
        terminalCount.put("faceCount", faceUserCount.toString())
        terminalCount.put("cardCount", LitePal.count(CardUser::class.java).toString());
        params.put("resultList", resultList)
        params.put("resultCardList", resultCards)
        params.put("terminalCount", terminalCount)
        params.put("schoolId", PrefsHelper.config.school_id)
        params.put("mac", AppUtils.getCPUSerial())
        Timber.e("一键检测  结束封装数据 ")
        Timber.e("一键检测  开始上报服务器 ")
        // The report goes to the server URL that is stored now; the method returns no result.
        FuelHelper.updateCheckTask(PrefsHelper.config.data_server_url, params)
    }

    /**
     * Returns every row for studentId that has a parent, which is one row per parent; rows with an
     * empty parentId are left out.
     */
    private fun findOneStudent(studentList: List<User>, studentId: String): List<User> {
        var returnList: ArrayList<User> = ArrayList<User>()
        for (oneUser in studentList) {
            if (studentId == oneUser.userId && oneUser.parentId.length > 0) returnList.add(oneUser)
        }
        return returnList
    }

    /**
     * Every card is labelled: status 1 means enabled and working; any other status, including 3,
     * is labelled stopped.
     */
    private fun checkCard(cards: List<CardUser>): ArrayList<String> {
        var resultList: ArrayList<String> = ArrayList<String>()
        for (card in cards) {
            if (card.status == 1) {
                resultList.add(card.cardNum + " 启用 打卡正常")
            } else {
                resultList.add(card.cardNum + " 停用 打卡异常")
            }
        }
        return resultList
    }

    private fun findCardList(user: User): List<CardUser> {
        var cardinfoList: List<CardUser> = LitePal.where(" userId=?", user.userId).find(CardUser::class.java)
        return cardinfoList
    }

    private fun findCardListByParent(user: User): List<CardUser> {
        var cardinfoList: List<CardUser> = LitePal.where(" userId=?", user.parentId).find(CardUser::class.java)
        return cardinfoList
    }

    /**
     * 检测本地时间是不是正常，校准时间
     */
    fun checkLocalTime() {
        localTime = Timer();
        // Runs once, 15 minutes after start-up; it does not repeat. onDestroy cancels its timer.
        localTime?.schedule(CheckLocalTimeTask(), 15 * 60 * 1000)
    }

    /**
     * 获取pc端是否有签到记录
     */
    fun initCheckWindowsPcTimer() {
        stopCheckWindowsPcTimer()
        // When openPcRead is set, no timer is started, but any running one has already been
        // disposed above.
        if (PrefsHelper.openPcRead) return
        val school_id: String = PrefsHelper.config.school_id
        // The first tick comes 20 minutes after start, then one every 6 minutes, on the main
        // thread. The school id is read once here, so a later school change needs this method to
        // run again.
        Observable.interval(20L, 6L, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CheckWindowsPcObserver(this, school_id))
    }

    /**
     * 关闭pc端是否有签到记录
     */
    fun stopCheckWindowsPcTimer() {
        // Disposing the timer does not clear the reference; the method can be called again.
        if (disposableCheckWinPc != null && !disposableCheckWinPc!!.isDisposed) {
            disposableCheckWinPc!!.dispose()
        }
    }

    /**
     * 开启人员同步全局 定时器
     */
    fun initCheckTimer() {
        stopCheckTimer()
        // The first tick comes after 25 s, then one every 300 s, on the main thread. Ticks are
        // skipped while isCheckAllNow is set, so a slow checkAll is never entered twice.
        Observable.interval(25L, 5 * 60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        disposableCheckAll = d
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(t: Long) {
                        // The flag is set before checkAll so that a tick arriving during the async
                        // work is skipped; checkAll is the one that clears it.
                        if (!isCheckAllNow) {
                            isCheckAllNow = true
                            checkAll()
                        }
                    }
                })
    }

    /**
     * 后台异步处理所有卡片缓存
     */
    internal fun checkAllCardUser(cards: List<CardUser>) {
        CoroutinesUtils.ioThread {
            //处理卡号
            var allCard = sortCard(cards)
            Timber.e(TagName + " -- 去除重复后 卡片多少张 =  " + allCard.size)
            var currentAllCardList = LitePal.findAll(CardUser::class.java)
            val serverCardNums = ArrayList<String>()
            //删除本地存在的，但是多余的
            if (currentAllCardList != null && currentAllCardList.isNotEmpty()) {
                for (oneCard in allCard)
                    serverCardNums.add(oneCard.cardNum)
                for (oneCard in currentAllCardList) {
                    if (!serverCardNums.contains(oneCard.cardNum)) {
                        Timber.e(TagName + " -- 本地有多余的卡号 删除 =  " + oneCard.cardNum)
                        if (BaseApplication.allCards.containsKey(oneCard.cpuNo)) {
                            BaseApplication.allCards.remove(oneCard.cpuNo)
                        }
                        oneCard.delete()
                    }
                }
            }
            //添加所有卡
            for (oneCard in allCard) {
                BaseApplication.allCards.put(oneCard.cpuNo, oneCard)
                oneCard.saveOrUpdate(" cardNum=?", oneCard.cardNum) //保存卡信息
            }
        }
    }

    /**
     * 获取校验所有人员信息
     */
    private fun checkAll() {
        // Full reconciliation of the roster. It fetches all cards, students and teachers, syncs
        // the cards at once, and then, only if no face sync or data handling is running, rebuilds
        // the user rows, prunes the memory map and queues the faces that need registering. It runs
        // only when the terminal is bound, has a server URL, has network and the timer is still
        // live.
        Timber.e("服务-后台观察-checkAll")
        var localConfig = PrefsHelper.config
        Timber.e("$TagName---开始获取所有人员信息-设备是否绑定--- isBind = ${localConfig.isBind}")
        var isBind = localConfig.isBind
        if (isBind == 1) {
            if (localConfig.data_server_url.length > 0) {
                if (NetworkUtil.isNetworkAvailable()) {
                    // If the timer was disposed, no work is scheduled here.
                    if (disposableCheckAll != null && !disposableCheckAll!!.isDisposed) {
                        try {
                            CoroutinesUtils.ioThread {
                                try {
                                    // The HTTP call goes to the stored server URL with a fixed
                                    // path, and await suspends the io coroutine until the response
                                    // arrives.
                                    var responseTask = RetrofitManager.service?.getAllUser(localConfig.data_server_url + "teacherPc/terminal/fidAllPadUser", getAllUserJson())
                                    val returnValue = responseTask?.await()
                                    // The response may arrive after the service has been
                                    // destroyed; returning here keeps it from writing to the
                                    // tables or the shared maps.
                                    if (isDestroy) return@ioThread
                                    val allDataTime = System.currentTimeMillis()
                                    if (returnValue !== null) {
                                        var allTempList = ArrayList<User>()
                                        var teacherParentList = ArrayList<String>()
                                        var studentMap = LinkedHashMap<String, User>() //专用于key重复获取数据
                                        var teacherMap = LinkedHashMap<String, User>()
                                        var allCards = returnValue.cardList//所有卡片信息
                                        // Cards are synced on their own io coroutine before the
                                        // busy check, so they stay current even in rounds where
                                        // the users are skipped.
                                        checkAllCardUser(allCards)
                                        Timber.e("$TagName -- isSysNow() 是否在同步人脸中  =  " + BaseApplication.isSysNow)
                                        Timber.e("$TagName -- isHandAllData 是否在整理用户数据中  =  " + BaseApplication.isHandAllData)
                                        if (isDestroy) return@ioThread
                                        // Cards were already synced above, but users are skipped
                                        // this round. The next timer tick retries; isHandAllData
                                        // stays with the sync that set it.
                                        if (BaseApplication.isSysNow || BaseApplication.isHandAllData) {
                                            Timber.e("$TagName -- 在同步人脸中，或者在整理用户数据中，这里先不处理 等下一次过来在整理 ")
                                            isCheckAllNow = false
                                            return@ioThread
                                        }
                                        //开始同步前，先去设置标记
                                        BaseApplication.isHandAllData = true
                                        //开始同步家长端
                                        var parentIds = ArrayList<String>()
                                        var studentIds = ArrayList<String>()
                                        Timber.e("$TagName -- 开始同步学生家长数据 ")
                                        val s1 = System.currentTimeMillis()
                                        var oldParentlist = LitePal.where("type=0").find(User::class.java)
                                        Timber.e("$TagName -- 开始同步学生家长数据 本地家长人数 = ${oldParentlist?.size}")
                                        Timber.e("$TagName -- 开始同步学生家长数据 服务器家长人数 = ${returnValue.studentList.size}")
                                        // Membership is tested with the key "userId,parentId" and
                                        // the cache uses "userId-parentId"; each pairs a student
                                        // with one parent. Local pairs the server no longer has
                                        // are deleted from the table.
                                        if (oldParentlist != null && oldParentlist.isNotEmpty()) {
                                            for (parent in returnValue.studentList) {
                                                studentIds.add(parent.userId + "," + parent.parentId)
                                            }
                                            for (parent in oldParentlist.listIterator()) {//判断本地是否存在
                                                if (!studentIds.contains(parent.userId + "," + parent.parentId)) {//如果不存在，删除
                                                    Timber.e("$TagName -- 本地学生需要删除 =  " + parent.parentId)
                                                    parent.delete()
                                                } else {//如果存在 加入临时缓存
                                                    studentMap.put((parent.userId + "-" + parent.parentId), parent)
                                                }
                                            }
                                        }
                                        Timber.e("$TagName -- 开始同步学生家长数据 缓存数量 = ${studentMap.size}")
                                        // Each server pair is queued when it is new or its faceUrl
                                        // changed, and is always upserted by the pair and put into
                                        // the memory map by userId.
                                        returnValue.studentList.forEach {
                                            if (!parentIds.contains(it.parentId))
                                                parentIds.add(it.parentId)
                                            if (studentMap.containsKey(it.userId + "-" + it.parentId)) {//开始比对人脸
                                                val oldParentData: User? = studentMap.get(it.userId + "-" + it.parentId)
                                                if (oldParentData?.faceUrl != it.faceUrl) {//4-2如果服务器的人脸和本地的不一样
                                                    allTempList.add(it)

                                                } else {
                                                    // A failure record gives up to four more attempts:
                                                    // retryCount values 0, 1, 2 and 3 pass the <= 3 test
                                                    // and are each raised by one. At 4 the face is no
                                                    // longer queued by this branch.
                                                    var userFailList = LitePal.where("userId=?", it.parentId).find(UserFailBean::class.java)
                                                    if (userFailList != null && userFailList.size > 0) {
                                                        var oneUser = userFailList[0]
                                                        Timber.e("$TagName --  家长失败人脸名字 =  " + oneUser.name)
                                                        Timber.e("$TagName --  家长失败人脸尝试次数 =  " + oneUser.retryCount)
                                                        if (oneUser.retryCount <= 3) {
                                                            oneUser.retryCount = oneUser.retryCount + 1
                                                            allTempList.add(it) //失败次数未超过上限，放入队列重试
                                                            oneUser.save()
                                                        }
                                                    } else if ((oldParentData!!.faceFeature?.size ?: 0) < 300) {
                                                        allTempList.add(it)
                                                    }
                                                }
                                            } else {//4-3 本地不存在这个家长
                                                allTempList.add(it)
                                            }
                                            BaseApplication.allUsersByCards.put(it.userId, it)
                                            it.saveOrUpdate("userId=? and parentId=?", it.userId, it.parentId)
                                        }
                                        Timber.e("$TagName -- 同步学生家长数据  结束  耗时 " + (System.currentTimeMillis() - s1) + " ")
                                        Timber.e("$TagName -- 同步学生家长数据  结束  有多少个人脸 需要去同步  " + allTempList.size + " ")
                                        Timber.e("$TagName -- 开始同步教师数据 ")
                                        val s2 = System.currentTimeMillis()
                                        // Teachers are reconciled by userId: local teachers
                                        // missing on the server are deleted, and the others are
                                        // cached for comparison.
                                        val oldTeacherlist = LitePal.where("type=1").find(User::class.java)
                                        if (oldTeacherlist != null && oldTeacherlist.isNotEmpty()) {
                                            for (parent in returnValue.teacherList) {
                                                teacherParentList.add(parent.userId.toString())
                                            }
                                            for (parent in oldTeacherlist.listIterator()) {
                                                if (!teacherParentList.contains(parent.userId.toString())) {
                                                    parent.delete()
                                                } else
                                                    teacherMap.put(parent.userId.toString(), parent)
                                            }
                                        }
                                        for (parent in returnValue.teacherList) {
                                            if (teacherMap.containsKey(parent.userId.toString())) {//开始比对人脸
                                                var oldParentData = teacherMap.get(parent.userId.toString())
                                                if (oldParentData?.faceUrl != parent.faceUrl) {//4-2如果服务器的人脸和本地的不一样
                                                    // parentIds holds the parent ids from the server's
                                                    // student list. A teacher whose id is in it is also
                                                    // a parent, and that face is kept and queued even
                                                    // when the teacher is retired.
                                                    if (!parentIds.contains(parent.userId)) {//本地不存在家长引用
                                                        if (parent.isOnJob != 2) {//未离退休
                                                            allTempList.add(parent) //直接加入同步列表去同步
                                                        } else {//4-2-2离退休
                                                            deleteUserFaceById(parent.userId)
                                                        }
                                                    } else {
                                                        allTempList.add(parent)
                                                    }
                                                } else {
                                                    if (!parentIds.contains(parent.userId)) {//本地不存在家长引用
                                                        // For a teacher who is not a parent, with an
                                                        // unchanged URL and still on the job, the face is
                                                        // queued because of a pending failure retry, a
                                                        // return from retirement, or a feature shorter than
                                                        // 300 bytes.
                                                        if (parent.isOnJob != 2) {//如果其他条件不变，判断离任状态，如果没离任但是数据不够，这里需要判断
                                                            var userFailList = LitePal.where("userId=?", parent.userId).find(UserFailBean::class.java)
                                                            if (userFailList != null && userFailList.size > 0) {
                                                                var oneUser = userFailList[0]
                                                                Timber.d("$TagName --  老师失败人脸名字 =  " + oneUser.name)
                                                                Timber.d("$TagName --  老师失败人脸尝试次数 =  " + oneUser.retryCount)
                                                                if (oneUser.retryCount <= 3) {
                                                                    oneUser.retryCount = oneUser.retryCount + 1
                                                                    allTempList.add(parent) //失败次数未超过上限，放入队列重试
                                                                    oneUser.save()
                                                                }
                                                            } else if (oldParentData?.isOnJob == 2) {//本地离职，服务器在职，重新同步
                                                                allTempList.add(parent)
                                                            } else if ((oldParentData!!.faceFeature?.size ?: 0) < 300) {
                                                                allTempList.add(parent)
                                                            }
                                                        } else {
                                                            // A retired teacher who is not a parent loses the
                                                            // failure record and the face, so no retry is
                                                            // scheduled for them.
                                                            var userFailList = LitePal.where("userId=?", parent.userId).find(UserFailBean::class.java)
                                                            if (userFailList != null && userFailList.size > 0) {
                                                                userFailList[0].delete()
                                                            }
                                                            deleteUserFaceById(parent.userId)
                                                        }
                                                    } else {
                                                        var userFailList = LitePal.where("userId=?", parent.userId).find(UserFailBean::class.java)
                                                        if (userFailList != null && userFailList.size > 0) {
                                                            var oneUser = userFailList[0]
                                                            Timber.d("$TagName --  老师失败人脸名字 =  " + oneUser.name)
                                                            Timber.d("$TagName --  老师失败人脸尝试次数 =  " + oneUser.retryCount)
                                                            if (oneUser.retryCount <= 3) {
                                                                oneUser.retryCount = oneUser.retryCount + 1
                                                                allTempList.add(parent) //失败次数未超过上限，放入队列重试
                                                                oneUser.save()
                                                            }
                                                        } else if ((oldParentData!!.faceFeature?.size ?: 0) < 300) {
                                                            allTempList.add(parent)
                                                        }
                                                    }
                                                }
                                            } else {//4-3 本地不存在这个老师
                                                // A new teacher who is retired is still saved below,
                                                // but no face is queued for them.
                                                if (parent.isOnJob != 2) {
                                                    allTempList.add(parent)
                                                }
                                            }
                                            BaseApplication.allUsersByCards.put(parent.userId, parent)
                                            parent.saveOrUpdate(" userId=?", parent.userId)
                                        }
                                        Timber.e("$TagName -- 同步教师数据  结束  耗时 ${System.currentTimeMillis() - s2} ")
                                        var userIds = ArrayList<String>()
                                        var allUserTempLsts = ArrayList<String>()
                                        //清理所有缓存
                                        returnValue.studentList.forEach {
                                            if (!allUserTempLsts.contains(it.userId)) {
                                                allUserTempLsts.add(it.userId)
                                            }
                                            // Face ids are collected the same way faces are
                                            // stored: the parentId for student rows and the userId
                                            // for teachers, only when faceUrl is not empty.
                                            if (!TextUtils.isEmpty(it.faceUrl)) {//如果服务器返回的数据地址是空的，我们就不要取他
                                                if (!userIds.contains(it.parentId))
                                                    userIds.add(it.parentId)
                                            }
                                        }
                                        returnValue.teacherList.forEach {
                                            if (!allUserTempLsts.contains(it.userId)) {
                                                allUserTempLsts.add(it.userId)
                                            }
                                            if (!TextUtils.isEmpty(it.faceUrl)) {//如果服务器返回的数据地址是空的，我们就不要取他
                                                if (!userIds.contains(it.userId))
                                                    userIds.add(it.userId)
                                            }
                                        }
                                        val removeList: ArrayList<String> = ArrayList()
                                        // Memory map entries whose userId is absent from both
                                        // server lists are removed. The table rows were pruned
                                        // earlier by their own keys.
                                        for (cardUsers in BaseApplication.allUsersByCards) {
                                            if (!allUserTempLsts.contains(cardUsers.key))
                                                removeList.add(cardUsers.key)
                                        }
                                        for (userId in removeList) {
                                            BaseApplication.allUsersByCards.remove(userId)
                                        }
                                        var currentTimeMillis = System.currentTimeMillis()
                                        Timber.e("$TagName -- 使用所有时间总和 =  " + (currentTimeMillis - allDataTime))
                                        Timber.e("$TagName -- 总体人脸最后校验人数 人脸实际总数 =  " + userIds.size)
                                        Timber.e("$TagName -- 总体人脸最后校验人数 如果多的要去删除掉 ")
                                        // The full list of face ids is passed to the open
                                        // checkUserFaceByIds hook, so faces outside this list can
                                        // be found.
                                        if (userIds.size > 0) {
                                            checkUserFaceByIds(userIds)
                                        }
                                        Timber.e("$TagName -- 需要去同步的人脸数 =  " + allTempList.size)
                                        Timber.e("$TagName -- 如果数目大于0 可以使用关键字 人脸同步方案  观察人脸同步信息")
                                        // Faces to add or refresh go to registerFace with type 0
                                        // and isAllUserTask false, after all row changes have been
                                        // written.
                                        if (allTempList != null && allTempList.size > 0)
                                            registerFace(allTempList, 0, false)
                                        // Both flags are cleared on the normal path and on a null
                                        // response, so the next timer tick can start a new round.
                                        BaseApplication.isHandAllData = false
                                    }
                                    BaseApplication.isHandAllData = false
                                    isCheckAllNow = false
                                } catch (e: Exception) {
                                    Timber.e("$TagName -- 校验所有人员信息 报错了 ${e.message}")
                                    isCheckAllNow = false
                                    BaseApplication.isHandAllData = false
                                }
                            }

                        } catch (e: Exception) {
                            Timber.e("$TagName -- 在同步人脸，报错了 ${e.message}")
                            isCheckAllNow = false
                            BaseApplication.isHandAllData = false
                        }
                    }
                } else {
                    Timber.d("$TagName---没网络--")
                    isCheckAllNow = false
                    BaseApplication.isHandAllData = false
                }
            } else {
                Timber.d("$TagName---本地服务器地址为空--")
                isCheckAllNow = false
                BaseApplication.isHandAllData = false
            }
        } else {
            // An unbound terminal only releases the tick guard; isHandAllData is left alone
            // because this method never set it.
            isCheckAllNow = false
        }
    }

    /**
     * 结束人员同步全局 定时器
     */
    fun stopCheckTimer() {
        // As with stopCheckWindowsPcTimer, the reference stays set after disposal, and checkAll
        // treats a disposed timer as a reason to do nothing.
        if (disposableCheckAll != null && !disposableCheckAll!!.isDisposed) {
            disposableCheckAll!!.dispose()
        }
    }


    /**
     * 注册人脸
     */
    open fun registerFace(userList: List<User>, type: Int, isAllUserTask: Boolean) {
    }

    /**
     * Teardown order: the helpers are released, the heartbeat and both interval timers are
     * disposed, the clock check is cancelled, and only then is isDestroy set for the background
     * loops and coroutines that poll it.
     */
    override fun onDestroy() {
        Timber.e("服务-后台观察-结束战斗-onDestroy")
        DataStatusUtl.getInstance().release()
        ttsUtils.destroy();
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
        stopCheckTimer()
        stopCheckWindowsPcTimer()
        localTime?.cancel()
        isUpLoadOssImage = false
        // The attendance loop and any checkAll coroutine that is waiting on the network see this
        // flag at their next check, not right away.
        isDestroy = true
        super.onDestroy()
    }

    open fun memoryFaceCount() {
    }

    /**
     * Called by checkAll with every face id that the server roster expects; this class's body is
     * empty, so nothing happens unless a subclass overrides it.
     */
    open fun checkUserFaceByIds(ids: List<String>) {
    }

    /**
     * 检测人脸异常数据，删除人脸
     */
    open fun deleteUserFaceLocalCheck(user: User) {
    }

    /**
     * 删除人脸，在人脸管理器中删除单一 人脸
     */
    open fun deleteUserFaceById(userId: String) {
    }

    /**
     * 删除所有的人脸和用户
     */
    open fun deleteUser() {
    }

    //查脸路由
    fun queryUser(data: String) {
    }


}
