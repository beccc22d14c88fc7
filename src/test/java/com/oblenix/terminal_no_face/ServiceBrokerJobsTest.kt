package com.oblenix.terminal_no_face

import android.app.smdt.SmdtManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Environment
import com.google.gson.Gson
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.AttendacePicBean
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.RabbitMqUtils
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_no_face.TestSupport.backendRequests
import com.oblenix.terminal_no_face.TestSupport.publish
import com.oblenix.terminal_no_face.TestSupport.purge
import com.oblenix.terminal_no_face.TestSupport.take
import com.oblenix.terminal_no_face.TestSupport.waitUntil
import com.oblenix.terminal_no_face.service.ServiceTask
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * B1-B4: ServiceTask started as MainActivity.initData starts it, against the local RabbitMQ broker
 * and the backend stand-in. The heartbeat's Observable.interval runs on the computation scheduler
 * (subscribed on io): both are one TestScheduler. The task listener takes the device queue at once
 * when the service starts, then every 18 s: tasks are published before the service is created.
 * Each test has its own device id (PrefsHelper.mac, which AppUtils.getCPUSerial returns once set), so
 * its device queue, heartbeats, rows and reports are told apart from any other terminal on the hosts.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceBrokerJobsTest {
    private val scheduler = TestScheduler()
    private var controller: ServiceController<ServiceTask>? = null
    private lateinit var device: String

    @Before
    fun setUp() {
        waitUntil { loopsIdle() } // of services other tests started
        RxJavaPlugins.setIoSchedulerHandler { scheduler }
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        BaseApplication.isSendAttention = false
        BaseApplication.isHandAllData = false
        SmdtManager.powerOffTime = null
        SmdtManager.powerOnTime = null
        TestSupport.resetBackend()
        PrefsHelper.mac = "mqtest-" + UUID.randomUUID().toString().take(8)
        device = AppUtils.getCPUSerial()
        purge(device)
    }

    @After
    fun tearDown() {
        // The service's loops read the device queue, prefs and tables of whichever app is current:
        // let their first pass end before the next test sets up its own.
        waitUntil { loopsIdle() }
        controller?.destroy()
        RxJavaPlugins.reset()
        TestSupport.channel(device).use { it.queueDelete(device) }
    }

    private fun startService(prepare: (ServiceTask) -> Unit = {}): ServiceTask {
        val c = Robolectric.buildService(ServiceTask::class.java)
        controller = c
        prepare(c.get())
        return c.create().get()
    }

    /** Every listener and attendance loop thread waits in its executor (a pass is not running). */
    private fun loopsIdle() = Thread.getAllStackTraces().none { (t, stack) ->
        (t.name == "getRabbitMsgTask" || t.name == "uploadAttendance") && stack.none { it.methodName == "getTask" }
    }

    /** Publishes to the device queue and waits until the broker holds them all. */
    private fun publishTasks(vararg tasks: String) {
        tasks.forEach { publish(device, it) }
        assertTrue(waitUntil { messages(device) == tasks.size })
    }

    private fun task(type: Int, data: String, id: String = "t$type") = JSONObject().put("type", type)
        .put("data", data).put("id", id).put("time", System.currentTimeMillis()).toString()

    private fun userJson(userId: String, type: Int, parentId: String = "0", name: String = userId) = JSONObject()
        .put("id", 0).put("userId", userId).put("userName", name).put("HeadPic", "").put("school_id", "S1001")
        .put("birthday", "").put("type", type).put("studentStatus", 1).put("faceUrl", "")
        .put("faceFeature", JSONArray()).put("isOnJob", 1).put("parentId", parentId).put("upTime", "")

    private fun storeUser(userId: String, type: Int, parentId: String = "0", name: String = userId) {
        Gson().fromJson(userJson(userId, type, parentId, name).toString(), User::class.java).save()
    }

    private fun users(where: String, vararg args: String) = LitePal.where(where, *args).find(User::class.java)
    private fun cards(cardNum: String) = LitePal.where("cardNum=?", cardNum).find(CardUser::class.java)
    private fun messages(queue: String) = TestSupport.channel(queue).use { it.messageCount(queue).toInt() }
    private fun isMine(heart: String) = JSONObject(heart).optString("imei") == device

    /** The next message in the queue that mine accepts (others are dropped); null on time-out. */
    private fun takeMine(queue: String, mine: (String) -> Boolean): String? {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            val m = take(queue, end - System.currentTimeMillis()) ?: return null
            if (mine(m)) return m
        }
        return null
    }

    /** Takes every message in imei_heart; returns how many were this terminal's. */
    private fun takeMyBeats(): Int = TestSupport.channel(DataConstants.MQ_Heart).use { ch ->
        generateSequence { ch.basicGet(DataConstants.MQ_Heart, true) }.count { isMine(String(it.body)) }
    }

    /** Exactly n heartbeats of this terminal reach imei_heart. */
    private fun assertBeats(n: Int) {
        var beats = 0
        assertTrue(waitUntil { beats += takeMyBeats(); beats >= n })
        Thread.sleep(500)
        assertEquals(n, beats + takeMyBeats())
    }

    /** The requests the stand-in recorded on path whose JSON data field (or form field) key is value. */
    private fun recorded(path: String, key: String = "mac", value: String = device): List<JSONObject> {
        val all = backendRequests(path)
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { r ->
            (r.optJSONObject("json")?.optJSONObject("data")?.opt(key) ?: r.optJSONObject("form")?.optJSONArray(key)?.opt(0))
                ?.toString() == value
        }
    }

    /** The full fetch from the stand-in (school S1001) has stored its users and finished. */
    private fun fetchedSchool() = waitUntil(15_000) {
        users("userId=?", "T1003").isNotEmpty() && !BaseApplication.isHandAllData
    }

    @Test
    fun b1_unboundTerminalAsksForItsConfig() {
        startService()
        assertTrue(waitUntil { recorded("checkisHaveConfig").isNotEmpty() })
    }

    @Test
    fun b1_boundTerminalAppliesConfigFetchesUsersAndReportsUpdateTask() {
        // Only the day after tomorrow is a run day: power on 24 h after tomorrow's begin time.
        val today = Calendar.getInstance()
        val runDay = (today.get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1
        val week = JSONObject().apply { for (d in 1..7) put("w$d", d == runDay) }
        PrefsHelper.config = TestSupport.boundConfig().copy(volume = 60, runWeekDay = week.toString(),
            workBeginTime = "07:30:00", workEndTime = "18:45:00")
        PrefsHelper.updateBean = TaskBean(30, "", "up-1", System.currentTimeMillis() - 60_000)
        startService()

        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
            audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val off = (today.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 45) }
        val on = (today.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); add(Calendar.DAY_OF_MONTH, 1); add(Calendar.HOUR_OF_DAY, 24)
        }
        assertEquals(fmt.format(off.time), SmdtManager.powerOffTime)
        assertEquals(fmt.format(on.time), SmdtManager.powerOnTime)

        assertTrue(fetchedSchool()) // from the stand-in's school S1001
        assertTrue(waitUntil { recorded("updateTerminalTaskSus").isNotEmpty() })
        assertEquals(listOf("up-1"), recorded("updateTerminalTaskSus").map { it.getJSONObject("json").getJSONObject("data").getString("id") })
        assertEquals(TaskBean(), PrefsHelper.updateBean)
    }

    @Test
    fun b2_heartbeatGoesToImeiHeartAndUnboundAlsoToDeviceQueue() {
        storeUser("T1", 1); storeUser("S1", 0, "P1"); storeUser("S2", 0, "P2")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 0, 0) // a 4 GB data partition
        startService()
        assertTrue(waitUntil { loopsIdle() }) // the listener's first pass is over: what comes now stays

        val beatStart = System.currentTimeMillis()
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS)
        // its second publish doesn't wait on the first's broker ack (a channel closed in the ack
        // callback held the connection's thread for the 10 s close time-out)
        assertTrue(System.currentTimeMillis() - beatStart < 5_000)
        val heart = JSONObject(takeMine(DataConstants.MQ_Heart, ::isMine)!!)
        assertEquals(0, heart.getInt("isBind"))
        assertEquals(1, heart.getInt("teacherNum"))
        assertEquals(2, heart.getInt("studentNum"))
        assertEquals(4_096_000_000L, heart.getLong("storage"))
        assertEquals("", take(device, 5_000))
        // the beat checks the config again
        assertTrue(waitUntil { recorded("checkisHaveConfig").size >= 2 })
    }

    @Test
    fun heartbeatIntervalIsNeverBelowTenSeconds() {
        PrefsHelper.config = TestSupport.boundConfig().copy(HeartTimeSplit = 3)
        storeUser("T1", 1) // no start-up fetch
        startService()
        scheduler.advanceTimeBy(20, TimeUnit.SECONDS)
        assertBeats(2) // at 10 s and 20 s, not every 3 s
    }

    @Test
    fun b3_configTaskIsStoredAndSchoolChangeWipesAndRefetches() {
        PrefsHelper.config = TestSupport.boundConfig().copy(school_id = "S0999")
        storeUser("OLD1", 1)
        val otherHost = if (RabbitMqUtils.hostName == "mq.terminal.example") "agentmq.terminal.example" else "mq.terminal.example"
        val sameSchool = TestSupport.boundConfig().copy(school_id = "S0999", padName = "gate A", mq_server_url = RabbitMqUtils.hostName)
        val moved = TestSupport.boundConfig().copy(school_id = "S1001", padName = "gate B", mq_server_url = otherHost, HeartTimeSplit = 30)
        publishTasks(task(1, Gson().toJson(sameSchool)), task(1, Gson().toJson(moved)))
        startService()

        assertTrue(waitUntil { PrefsHelper.config == moved })
        assertTrue(fetchedSchool())
        assertTrue(users("userId=?", "OLD1").isEmpty())
        assertTrue(recorded("fidAllPadUser", "schoolId", "S0999").isEmpty()) // only the school change refetches
        assertEquals(otherHost, RabbitMqUtils.hostName)
        assertEquals("changeMq", take(device, 5_000))
        assertTrue(waitUntil { loopsIdle() })
        scheduler.advanceTimeBy(40, TimeUnit.SECONDS)
        assertBeats(2) // restarted with the new interval: at 10 s and 40 s
    }

    @Test
    fun b3_userCardAndAdTasksReplaceRows() {
        PrefsHelper.config = TestSupport.boundConfig()
        storeUser("T9", 1, name = "Old name")
        CardUser("T9", "C100", "CPU-OLD", "1", 2).save()
        AdsBean("AD-OLD", "old", 1, "", "[]", 1, "2024-01-01", "2099-01-01", 5, 0).save()
        val pic = File(DataConstants.ads_Path, "welcome.png").apply { delete() }
        val ad = JSONObject().put("ad_id", "AD1").put("title", "t").put("type", 4).put("ad_url", "[]").put("status", 1)
            .put("content", "<p><img src=\"${TestSupport.BACKEND}files/ads/welcome.png\" /></p>")
            .put("begin_time", "2024-01-01").put("end_time", "2099-01-01").put("playTime", 5).put("isDelete", 0)
        publishTasks(task(2, JSONArray().put(userJson("T9", 1, name = "New name")).put(userJson("S9", 0, "P9")).toString()),
            task(3, Gson().toJson(listOf(CardUser("T9", "C100", "CPU1", "1", 1),
                CardUser("S9", "C200", "CPU2", "0", 1), CardUser("S9", "C200", "CPU3", "0", 1)))),
            task(4, ad.toString()), task(4, ad.put("ad_id", "AD2").put("isDelete", 2).toString()), task(10, "[\"AD-OLD\"]"))
        startService()

        assertTrue(waitUntil { LitePal.where("ad_id=?", "AD-OLD").count(AdsBean::class.java) == 0 && pic.length() > 0 })
        assertEquals(listOf("New name"), users("userId=?", "T9").map { it.userName })
        assertEquals(1, users("userId=? and parentId=?", "S9", "P9").size)
        assertEquals(listOf("CPU1" to 1), cards("C100").map { it.cpuNo to it.status })
        assertEquals(listOf("CPU3"), cards("C200").map { it.cpuNo })
        assertEquals(1, LitePal.where("ad_id=?", "AD1").count(AdsBean::class.java))
        assertEquals(0, LitePal.where("ad_id=?", "AD2").count(AdsBean::class.java)) // marked deleted
    }

    @Test
    fun b3_deleteUserAndParentLinkTasksRemoveRows() {
        PrefsHelper.config = TestSupport.boundConfig()
        storeUser("T1", 1); storeUser("T2", 1)
        storeUser("S1", 0, "P1"); storeUser("S1", 0, "P2"); storeUser("S2", 0, "T1")
        publishTasks(task(7, "[\"T1\"]"), task(31, "[{\"userId\":\"S1\",\"parentId\":\"P1\"}]"))
        startService()

        assertTrue(waitUntil { users("userId=? and parentId=?", "S1", "P1").isEmpty() })
        assertTrue(users("userId=?", "T1").isEmpty())
        assertTrue(users("parentId=?", "T1").isEmpty()) // T1 was also S2's parent
        assertEquals(1, users("userId=? and parentId=?", "S1", "P2").size)
        assertEquals(1, users("userId=?", "T2").size)
    }

    @Test
    fun b3_deleteEverythingRefetchesAndMqHostSwitches() {
        PrefsHelper.config = TestSupport.boundConfig()
        storeUser("OLD1", 1)
        CardUser("OLD1", "C-OLD", "CPU-OLD", "1", 1).save()
        publishTasks(task(13, "", "t13"), task(12, ""))
        startService()

        assertTrue(fetchedSchool())
        assertTrue(users("userId=?", "OLD1").isEmpty())
        assertTrue(cards("C-OLD").isEmpty())
        assertTrue(waitUntil { recorded("updateTerminalTaskSus", "id", "t13").isNotEmpty() })
        assertEquals("mq.terminal.example", PrefsHelper.config.mq_server_url)
        assertEquals("mq.terminal.example", RabbitMqUtils.hostName)
        assertEquals("changeMq", take(device, 5_000))
        // a connection the broker already dropped: switching the host still takes the new one
        RabbitMqUtils.connection!!.close()
        PrefsHelper.config = PrefsHelper.config.copy(mq_server_url = "localhost")
        RabbitMqUtils.closeConnection()
        assertEquals("localhost", RabbitMqUtils.hostName)
    }

    /** The device queue's name: Build.SERIAL's placeholder for ordinary apps (Build.UNKNOWN) is no device id. */
    @Test
    fun deviceIdIsNotTheSerialPlaceholder() {
        PrefsHelper.mac = ""
        val id = AppUtils.getCPUSerial()
        assertNotEquals(Build.UNKNOWN, id)
        assertEquals(id, PrefsHelper.mac)
    }

    @Test
    fun b4_unuploadedRowsGoToTheAttendanceQueueAndAckMarksThem() {
        PrefsHelper.config = TestSupport.boundConfig()
        storeUser("T1", 1) // no start-up fetch
        for (i in 0 until 26) {
            val pic = if (i == 3) "" else "/terminal/202405/T1/p$i.jpg"
            AttendanceInfoBean(false, "2024-05-06", 1, 0, pic, "C$i", "CPU$i", "T1", "T1", "T1", "T1", "",
                device, "1.0", 1, "2024-05-06 08:00:%02d".format(i), "S1001", "", "", "uu$i").save()
        }
        // An OSS upload marked as running keeps the queued photo rows (its test is elsewhere).
        startService { it.isUpLoadOssImage = true }

        val sent = JSONArray(takeMine(DataConstants.MQ_Attendance_Queue) { JSONArray(it).optJSONObject(0)?.optString("imei") == device }!!)
        assertEquals(25, sent.length())
        assertTrue(waitUntil { LitePal.where("isUpload=?", "0").count(AttendanceInfoBean::class.java) == 1 })
        assertEquals(25, LitePal.where("isUpload=?", "1").count(AttendanceInfoBean::class.java))
        assertTrue(waitUntil { !BaseApplication.isSendAttention })
        val queued = LitePal.findAll(AttendacePicBean::class.java).map { it.pic }.sorted()
        assertEquals((0 until 25).filter { it != 3 }.map { "/terminal/202405/T1/p$it.jpg" }.sorted(), queued)
    }

    @Test
    fun updateTaskOlderThanTenMinutesIsClearedWithoutReport() {
        PrefsHelper.config = TestSupport.boundConfig()
        PrefsHelper.updateBean = TaskBean(30, "", "old-1", System.currentTimeMillis() - 11 * 60_000)
        startService()
        assertTrue(fetchedSchool()) // started by the same checkConfig, after the report would be
        Thread.sleep(500)
        assertTrue(recorded("updateTerminalTaskSus").isEmpty())
        assertEquals(TaskBean(), PrefsHelper.updateBean)
    }
}
