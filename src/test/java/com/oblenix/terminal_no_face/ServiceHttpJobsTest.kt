/*
 * Drives the terminal service's HTTP and object-storage jobs one at a time against a test backend
 * and storage server, then checks the rows, in-memory maps, prefs and recorded requests they leave
 * behind. Each test empties the LitePal tables, the DataInner maps and the BaseApplication flags,
 * and binds a config carrying a fresh token, so mine() finds only its own requests. Timer-driven
 * jobs are stepped with ts.advanceTimeBy and, where their result is observed on the main thread,
 * ShadowLooper.idleMainLooper. The requests finish asynchronously, so outcomes are polled with
 * waitUntil. The rules section calls single methods such as checkAllCardUser, setConfig and
 * getOssBean directly with chosen inputs.
 */
package com.oblenix.terminal_no_face

import android.content.Intent
import android.net.Uri
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.base.CheckLocalTimeTask
import com.oblenix.terminal_base.base.getOssBean
import com.oblenix.terminal_base.base.setConfig
import com.oblenix.terminal_base.baseMvp.imp.ImpBaseModel
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.AttendacePicBean
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.OssBeans
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.DataInner
import com.oblenix.terminal_base.utils.DataStatusUtl
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.otherUtil.DateUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_no_face.TestSupport.BACKEND
import com.oblenix.terminal_no_face.TestSupport.OSS
import com.oblenix.terminal_no_face.TestSupport.user
import com.oblenix.terminal_no_face.TestSupport.waitUntil
import com.oblenix.terminal_no_face.service.ServiceTask
import android.app.smdt.SmdtManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * B4 (photos), B5-B11: the service's HTTP and OSS jobs against the backend stand-in (:8090, example-data.json)
 * and the OSS stand-in (:9000). Each test marks its requests (token, mac, school or task id) and finds
 * them by that mark, so requests of other runs don't disturb it. Timers run on RxJava's TestScheduler.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceHttpJobsTest {
    /**
     * Serves as both the computation and the io scheduler, so interval and timer work moves only
     * when a test calls advanceTimeBy.
     */
    private val ts = TestScheduler()
    /**
     * A fresh token for each instance; the bound config carries it, and mine() matches RequestBean
     * bodies against it.
     */
    private val token = "httptests-" + UUID.randomUUID()
    /**
     * Built but never created, so no broker loops run; each test starts only the timer or step it
     * checks.
     */
    private lateinit var service: ServiceTask

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { ts }
        RxJavaPlugins.setIoSchedulerHandler { ts }
        // Empties every table the jobs write, so the exact row counts asserted later (8 cards, 8
        // users, 2 ads) come only from this test.
        listOf(User::class.java, CardUser::class.java, AdsBean::class.java, AttendanceInfoBean::class.java,
            AttendacePicBean::class.java).forEach { LitePal.deleteAll(it) }
        // The in-memory card and user maps outlive a test, so they are cleared along with the
        // tables.
        DataInner.allCards.clear()
        DataInner.allUsersByCards.clear()
        // Both flags are process-wide; a value left true by an earlier test would make the sync
        // passes skip or wait.
        BaseApplication.isHandAllData = false
        BaseApplication.isSysNow = false
        PrefsHelper.config = TestSupport.boundConfig().apply { data_token = token; padName = "东门考勤机" }
        // ServiceTask made and attached as its host makes it, but not created: no broker loops run; each
        // test starts the one timer or step it checks, as onCreate or the timer would.
        service = Robolectric.buildService(ServiceTask::class.java).get()
    }

    @After
    fun tearDown() {
        // Marks the service destroyed and stops both timers, so nothing scheduled by this test
        // fires once the next test has set up.
        service.isDestroy = true
        service.stopCheckTimer()
        service.stopCheckWindowsPcTimer()
        // DataStatusUtl is a singleton; b11 starts it, and releasing it keeps its checks from
        // running against later tests' tables.
        DataStatusUtl.getInstance().release()
        // Puts the real schedulers back after the test.
        RxJavaPlugins.reset()
    }

    // ---------------------------------------------------------------- jobs

    @Test
    fun b5_periodicSyncReconcilesCardsAndUsers() {
        // After the sync, TX9 and its card 99999 should be gone, because the server's data no
        // longer lists them.
        user("TX9", type = 1).save()                           // no longer on the server
        user("T1002", "旧名", type = 1).save()                 // changed on the server
        user("S2001", type = 0, parentId = "POLD").save()      // a parent link the server dropped
        CardUser("TX9", "99999", "0009999999", "1", 1).save()
        // The maps are seeded with TX9 as well, so the test can check that the sync removes stale
        // entries from memory and not only from the database.
        DataInner.allUsersByCards["TX9"] = user("TX9", type = 1)
        DataInner.allCards["0009999999"] = CardUser("TX9", "99999", "0009999999", "1", 1)

        val bound = PrefsHelper.config
        // With no binding, the first tick sends no fidAllPadUser request; the single() check below
        // relies on that.
        PrefsHelper.config = TerminalConfig()          // started unbound: the first tick (25 s) finds no binding
        service.initCheckTimer()
        ts.advanceTimeBy(25, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()                  // the tick is observed on the main thread
        PrefsHelper.config = bound                     // bound by a config task after the first tick
        // 25 s plus 5 min reaches the second tick, the first one that runs bound.
        ts.advanceTimeBy(5, TimeUnit.MINUTES)          // the next pass of the 25 s / 5 min timer
        ShadowLooper.idleMainLooper()
        assertTrue(waitUntil(20_000) {
            // Eight cards are expected from the server data; the check for 99999 shows the stale
            // card was deleted rather than merely left alongside the new ones.
            !service.isCheckAllNow && LitePal.count(CardUser::class.java) == 8 &&
                LitePal.where("cardNum=?", "99999").count(CardUser::class.java) == 0
        })
        // single() also confirms the unbound first tick sent nothing.
        assertEquals("S1001", mine("fidAllPadUser").single().getJSONObject("json").getJSONObject("data").getString("schoolId"))
        assertEquals(listOf(1), LitePal.where("cardNum=?", "20003").find(CardUser::class.java).map { it.status })
        val users = LitePal.findAll(User::class.java)
        // S2001 appears twice, once per parent (P3001, P3002); the dropped POLD link is gone,
        // giving eight rows for seven distinct users.
        assertEquals(setOf("T1001", "T1002", "T1003", "S2001/P3001", "S2001/P3002", "S2002", "S2003", "S2004"),
            users.map { if (it.type == 0 && it.userId == "S2001") "S2001/${it.parentId}" else it.userId }.toSet())
        assertEquals(8, users.size)
        assertEquals("李强", users.single { it.userId == "T1002" }.userName)
        // Keyed by userId, so S2001's two parent rows collapse into one key: seven keys.
        assertEquals(setOf("T1001", "T1002", "T1003", "S2001", "S2002", "S2003", "S2004"), DataInner.allUsersByCards.keys)
        assertFalse(DataInner.allCards.containsKey("0009999999"))
        assertEquals(1, DataInner.allCards["0003498523"]?.status)
        assertFalse(BaseApplication.isHandAllData)

        // a full sync started elsewhere holds isHandAllData: the next pass skips the users and leaves it set
        BaseApplication.isHandAllData = true
        // A third pass, five minutes later; it still sends a second fidAllPadUser request, and
        // isHandAllData must stay true afterwards.
        ts.advanceTimeBy(5, TimeUnit.MINUTES)
        ShadowLooper.idleMainLooper()
        assertTrue(waitUntil(20_000) { mine("fidAllPadUser").size == 2 && !service.isCheckAllNow })
        assertTrue(BaseApplication.isHandAllData)
        // Cleared again so the flag does not leak into the next test.
        BaseApplication.isHandAllData = false
    }

    @Test
    fun b6_allUsersAndAllAdsAreStored() {
        val taskId = "task-" + UUID.randomUUID()
        // Runs the full user fetch as a task would; its completion is reported to
        // updateTerminalTaskSus under taskId.
        service.getAllUser(TaskBean(DataConstants.task_GetAllUser, "", taskId))
        assertTrue(waitUntil(20_000) {
            // All three conditions are needed: the report, the eight stored cards, and the cleared
            // flag that marks the fetch as finished.
            taskReports(taskId).isNotEmpty() && LitePal.count(CardUser::class.java) == 8 && !BaseApplication.isHandAllData
        })
        assertEquals(8, LitePal.count(User::class.java))
        assertEquals(2, LitePal.where("userId=?", "S2001").count(User::class.java))
        assertEquals(setOf("T1001", "T1002", "T1003", "S2001", "S2002", "S2003", "S2004"), DataInner.allUsersByCards.keys)
        assertEquals(listOf(1), LitePal.where("cardNum=?", "20003").find(CardUser::class.java).map { it.status })
        assertEquals(8, DataInner.allCards.size)
        // The report's type field is expected to be 23.
        assertEquals(23, taskReports(taskId).single().getJSONObject("json").getJSONObject("data").getInt("type"))

        // allAdsTask is called with the network flag set; the ads come from the backend's
        // fidAllPadAds endpoint.
        BaseApplication.isNetWork = true
        service.allAdsTask()
        assertTrue(waitUntil(20_000) { LitePal.count(AdsBean::class.java) == 2 })
        val ads = LitePal.findAll(AdsBean::class.java).associateBy { it.ad_id }
        assertEquals(1, ads.getValue("AD01").type)
        // AD01's ad_url is expected to hold the welcome.png path under files/ads.
        assertTrue(ads.getValue("AD01").ad_url.contains("/files/ads/welcome.png"))
        assertEquals("请同学们有序刷卡进校", ads.getValue("AD02").content)
        assertEquals(1, mine("fidAllPadAds").size)
    }

    @Test
    fun b7_logFileGoesToOssWithCachedCredentials() {
        val logDir = cleanLogDir()
        val first = "first log " + UUID.randomUUID()
        val second = "second log " + UUID.randomUUID()
        File(logDir, "a_b_c").writeText(first)
        File(logDir, "d_e_f").writeText(second)
        // Underscores in a log file name become path segments of the object key: a_b_c is stored
        // as terminal/logs/a/b/c.
        service.uploadLogFile()              // one file per call; each success calls again for the next
        assertTrue(waitUntil(20_000) {
            ossMd5("terminal/logs/a/b/c") == md5(first.toByteArray()) &&
                ossMd5("terminal/logs/d/e/f") == md5(second.toByteArray()) && logDir.list()!!.isEmpty()
        })
        // Two uploads but one credentials request: the cached OSS credentials serve the second
        // file as well.
        assertEquals("credentials still valid for about an hour are reused", 1, mine("getOssAuthentication").size)

        // the storage server down: each failed try gives the file its name back, so the retries upload it too
        PrefsHelper.ossBean = unreachableOss()
        File(logDir, "g_h_i").writeText("kept")
        // Counting starts from zero, so the wait for at least 3 below measures only this file's
        // failed tries.
        service.logRetryCount = 0                      // as checkConfig sets it
        service.uploadLogFile()
        assertTrue(waitUntil(60_000) { service.logRetryCount >= 3 })
        // After the failed tries the file is still on disk under its original name.
        assertEquals(listOf("g_h_i"), logDir.list()!!.toList())
    }

    @Test
    fun b4_queuedPhotosAreUploadedAndDeleted() {
        val pic = "/terminal/202601/T1001/${UUID.randomUUID()}.jpg"
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        // root_Path is joined with the path without its leading slash; the same relative key is
        // what ossMd5 looks up.
        val photo = File(DataConstants.root_Path + pic.substring(1)).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        AttendacePicBean(1, 1, pic, "2026-01-05 07:50:00", 0, 0).save()
        // The second row names a photo that was never written; the first wait requires both rows
        // to be gone, so a row whose file is missing is removed too.
        AttendacePicBean(1, 0, "/terminal/202601/T1001/gone-${UUID.randomUUID()}.jpg", "2026-01-05 07:51:00", 0, 0).save()

        service.startUpOssImages()
        assertTrue(waitUntil(20_000) {
            ossMd5(pic.substring(1)) == md5(bytes) && !photo.exists() && LitePal.count(AttendacePicBean::class.java) == 0
        })
        // The upload flag must fall back to false before the second batch starts, or
        // startUpOssImages would find an upload still running.
        assertTrue(waitUntil { !service.isUpLoadOssImage })

        // the storage server down: the photo is tried three times, then the upload waits for the next batch
        PrefsHelper.ossBean = unreachableOss()
        val failing = "/terminal/202601/T1001/${UUID.randomUUID()}.jpg"
        File(DataConstants.root_Path + failing.substring(1)).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        AttendacePicBean(1, 1, failing, "2026-01-05 07:52:00", 0, 0).save()
        service.startUpOssImages()
        assertTrue(waitUntil(60_000) { !service.isUpLoadOssImage })
        // The row survives with retryCount 3, which is what lets a later batch try it again.
        assertEquals(listOf(3), LitePal.findAll(AttendacePicBean::class.java).map { it.retryCount })
    }

    @Test
    fun b8_appUpdateDownloadsWithProgressAndInstalls() {
        File("/mnt/sdcard").mkdirs()                   // the download path the code fixes
        val apk = File("/mnt/sdcard/terminal.apk").apply { delete() }
        val app = RuntimeEnvironment.getApplication()
        // The URL is passed wrapped in quotes, the form in which task 30 carries it.
        FuelHelper.downAppApk("\"${BACKEND}files/terminal.apk\"")   // task 30's data, quoted as the server sends it
        var install: Intent? = null
        // Polls until the download finishes and starts the install activity; the loop stores that
        // intent for the checks below.
        assertTrue(waitUntil(20_000) { install = shadowOf(app).nextStartedActivity; install != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals(Uri.fromFile(apk), install!!.data)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // Compares the saved APK byte for byte with the file the backend serves.
        assertArrayEquals(File("stubs/backend/files/terminal.apk").readBytes(), apk.readBytes())
        val progress = shadowOf(app).broadcastIntents.filter { it.action == DataConstants.upload_App }.map { it.getIntExtra("progress", -1) }
        assertTrue(progress.isNotEmpty())
        // The progress broadcasts must never decrease and must end at 100.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
    }

    @Test
    fun b9_timeReportPostsCheckTime() {
        // A unique mac marks this run's check-time request, since that form carries no token.
        val mac = "httptests-" + UUID.randomUUID()
        PrefsHelper.mac = mac
        // Runs the task once, synchronously on this thread, instead of waiting for its Timer.
        CheckLocalTimeTask().run()                     // what the 15-minute Timer runs
        assertTrue(waitUntil(20_000) { checkTimes(mac).isNotEmpty() })
        val form = checkTimes(mac).single().getJSONObject("form")
        assertEquals("S1001", form.getJSONArray("schoolId").getString(0))
        assertEquals("东门考勤机", form.getJSONArray("macName").getString(0))
        // time must have the yyyy-MM-dd HH:mm:ss shape.
        assertTrue(form.getJSONArray("time").getString(0).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun b10_pcReaderCheckStoresAnswerStopsOnTrueAndSendsReadData() {
        // A unique school id, so check-pc and read-data requests are matched to this run alone.
        val school = "PC-" + UUID.randomUUID()
        PrefsHelper.config = PrefsHelper.config.apply { school_id = school }
        service.initCheckWindowsPcTimer()
        PrefsHelper.openPcRead = true                  // so the first (false) answer is seen being stored
        // 20 minutes of scheduler time is enough to reach the first check; the backend does not
        // list this school, so the answer is false.
        ts.advanceTimeBy(20, TimeUnit.MINUTES)
        ShadowLooper.idleMainLooper()
        assertTrue(waitUntil(20_000) { !PrefsHelper.openPcRead })
        assertEquals(1, checkPcs(school).size)
        // A false answer leaves the timer running.
        assertFalse(service.disposableCheckWinPc!!.isDisposed)
        val student = user("S2002", type = 0, parentId = "P3003")
        // With openPcRead now false, this call must not post; the single() check further down
        // would fail if it had.
        ImpBaseModel().sendPcReadData(student)         // reader off: nothing sent
        setPcReader(school, true)
        try {
            // Another 6 minutes reaches the next check, which now answers true, stores it and
            // disposes the timer.
            ts.advanceTimeBy(6, TimeUnit.MINUTES)
            ShadowLooper.idleMainLooper()
            assertTrue(waitUntil(20_000) { PrefsHelper.openPcRead && service.disposableCheckWinPc!!.isDisposed })
            ts.advanceTimeBy(12, TimeUnit.MINUTES)
            ShadowLooper.idleMainLooper()
            // 12 more minutes would hold further ticks, but after disposal no third check-pc
            // request arrives.
            assertFalse(waitUntil(1_500) { checkPcs(school).size > 2 })

            ImpBaseModel().sendPcReadData(student)     // what an accepted swipe calls first
            assertTrue(waitUntil(20_000) { readData(school).isNotEmpty() })
            val sent = readData(school).single().getJSONObject("json").getJSONArray("dataList").getString(0)
            // The request's dataList holds the student serialised as a JSON string, so it is
            // parsed again to read userId.
            assertEquals("S2002", JSONObject(sent).getString("userId"))
        } finally {
            // Removes the school from the backend data even when an assertion failed, so later
            // runs start with the reader off.
            setPcReader(school, false)
        }
    }

    @Test
    fun b11_dataStatusRefillsMapsAndDeletesYesterdaysUploadedRows() {
        user("T1001", type = 1).save()
        user("S2001", type = 0, parentId = "P3001").save()
        CardUser("T1001", "10001", "0003498511", "1", 1).save()
        val yesterday = DateUtils.yesterdayDayFormat()
        val today = DateUtils.nowDayFormat()
        attendance(yesterday, true, "y-up").save()
        attendance(yesterday, false, "y-wait").save()
        attendance(today, true, "t-up").save()

        DataStatusUtl.getInstance().init()
        ts.advanceTimeBy(120, TimeUnit.SECONDS)        // first 3-minute check
        // By the 120 s mark the maps have been refilled from the saved user and card rows.
        assertEquals(setOf("T1001", "S2001"), DataInner.allUsersByCards.keys)
        assertEquals("10001", DataInner.allCards["0003498511"]?.cardNum)
        // No rows have been deleted yet at this point.
        assertEquals(3, LitePal.count(AttendanceInfoBean::class.java))
        ts.advanceTimeBy(480, TimeUnit.SECONDS)        // first 30-minute clean-up, 10 min after start
        // Only yesterday's uploaded row is removed; yesterday's row still awaiting upload and
        // today's uploaded row are kept.
        assertEquals(setOf("y-wait", "t-up"), LitePal.findAll(AttendanceInfoBean::class.java).map { it.uuid }.toSet())
    }

    // ---------------------------------------------------------------- rules

    @Test
    fun sortCard_keepsOneCardPerNumberPreferringTheEnabledOne() {
        // A card number missing from the list passed in; the check expects it to be deleted.
        CardUser("OLD", "55555", "c55555", "0", 1).save()
        // Eight rows over four numbers. Where a status-1 row exists it is kept (A2, B1); 30003 has
        // none and keeps C2 (status 3); 30004 has only D1. The result is four rows.
        service.checkAllCardUser(listOf(
            CardUser("A1", "30001", "c30001", "0", 2), CardUser("A2", "30001", "c30001", "0", 1), CardUser("A3", "30001", "c30001", "0", 2),
            CardUser("B1", "30002", "c30002", "0", 1), CardUser("B2", "30002", "c30002", "0", 2),
            CardUser("C1", "30003", "c30003", "0", 2), CardUser("C2", "30003", "c30003", "0", 3),
            CardUser("D1", "30004", "c30004", "0", 2)))
        assertTrue(waitUntil { LitePal.count(CardUser::class.java) == 4 && LitePal.where("cardNum=?", "55555").count(CardUser::class.java) == 0 })
        val kept = mapOf("30001" to "A2", "30002" to "B1", "30003" to "C2", "30004" to "D1")
        assertEquals(kept, LitePal.findAll(CardUser::class.java).associate { it.cardNum to it.userId })
        // The card map must hold the same four winners as the table.
        assertEquals(kept.values.toSet(), DataInner.allCards.values.map { it.userId }.toSet())
    }

    @Test
    fun setConfig_powersOnAtTheBeginTimeOfTheNextRunDay() {
        val zone = TimeZone.getDefault()
        // day() steps in fixed 86 400 000 ms days, so the zone is set to UTC, which has no
        // daylight-saving shifts, to keep those steps in line with Calendar's dates.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val now = System.currentTimeMillis()
            val todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            // Day-of-week index for today plus days, wrapping around. With today Sunday (1) and
            // days 2: (1 - 1 + 2) % 7 + 1 = 3, Tuesday.
            fun dowIn(days: Int) = (todayDow - 1 + days) % 7 + 1           // w1 = Sunday ... w7 = Saturday
            fun day(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now + days * 86_400_000L))
            // Builds a runWeekDay JSON of w1 to w7 flags, with true only for the listed days.
            fun runOn(vararg dows: Int) = (1..7).joinToString(",", "{", "}") { "\"w$it\":${it in dows}" }
            // run days -> days until the power-on
            // no run day at all: the seven days are checked once, not forever
            val cases = listOf(runOn(1, 2, 3, 4, 5, 6, 7) to 1, runOn(dowIn(2), dowIn(3)) to 2, runOn(todayDow) to 7, runOn() to 8)
            for ((index, case) in cases.withIndex()) {
                // From the third case on, this device model is expected to switch the power call
                // from setPowerOnOff to setTimingSwitch.
                if (index == 2) ShadowBuild.setModel("WTA83X")
                service.setConfig(PrefsHelper.config.copy(runWeekDay = case.first, workBeginTime = "07:30:00", workEndTime = "18:45:00"))
                // The first argument is the failure message. With every day a run day, power-on is
                // tomorrow; with only today, it is a week away; with none, day 8, after all seven
                // days have been checked.
                assertEquals(case.first, day(case.second) + " 07:30", SmdtManager.powerOnTime)
                // Power-off is always today at the end time, whatever the run days.
                assertEquals(day(0) + " 18:45", SmdtManager.powerOffTime)
                assertEquals(if (index >= 2) "setTimingSwitch" else "setPowerOnOff", SmdtManager.powerSetBy)
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun ossCredentials_reusedWithMoreThan30MinutesLeftElseFetched() {
        // Credentials whose expiry is the given number of minutes from now, built in the same date
        // format the code parses.
        fun expiringIn(minutes: Int) = OssBeans("cached$minutes", "secret", "terminal-bucket", OSS.trimEnd('/'),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + minutes * 60_000L)), "", "token")
        // Turns the callback API into a return value: the latch is released on success or failure,
        // and the result is null on failure or after the 20 s wait.
        fun credentials(): OssBeans? {
            val done = CountDownLatch(1)
            var got: OssBeans? = null
            getOssBean({ got = it; done.countDown() }, { done.countDown() })
            done.await(20, TimeUnit.SECONDS)
            return got
        }
        PrefsHelper.ossBean = expiringIn(32)
        // With 32 minutes left, the cached pair is returned and no request is sent.
        assertEquals("cached32", credentials()?.accessKeyId)
        assertEquals(0, mine("getOssAuthentication").size)

        // With 29 minutes left, under the 30-minute margin, new credentials are fetched and saved
        // over the cached ones.
        PrefsHelper.ossBean = expiringIn(29)
        val fresh = credentials()!!
        assertTrue(fresh.accessKeyId.startsWith("STS."))
        assertEquals(fresh, PrefsHelper.ossBean)
        assertEquals(1, mine("getOssAuthentication").size)
    }

    @Test
    fun logUpload_onlyThreePartNamesAreUploaded_othersDeleted() {
        val logDir = cleanLogDir()
        // A unique prefix, so ossKeys finds only this run's objects among everything the storage
        // server already holds.
        val p = "n" + System.nanoTime()
        listOf("${p}_b_c", "${p}_two", "${p}_four_part_s", p).forEach { File(logDir, it).writeText("log $it") }
        service.uploadLogFile()
        assertTrue(waitUntil(20_000) { logDir.list()!!.isEmpty() && ossKeys(p).isNotEmpty() })
        // Of the four files only the three-part name is uploaded; the two-, four- and one-part
        // names are deleted without an object being stored.
        assertEquals(listOf("terminal/logs/$p/b/c"), ossKeys(p))
    }

    // ---------------------------------------------------------------- helpers

    private fun attendance(day: String, uploaded: Boolean, uuid: String) = AttendanceInfoBean(uploaded, day, 1, 1, "", "10001",
        "0003498511", "T1001", "王芳", "", "", "", "imei", "1.0", 0, "$day 07:50:00", "S1001", "", "东门考勤机", uuid)

    /** Credentials still valid for 50 minutes, for a storage server that is not there. */
    private fun unreachableOss() = OssBeans("down", "secret", "terminal-bucket", "http://127.0.0.1:1",
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + 50 * 60_000L)), "", "token")

    /**
     * Starts each log test from an empty log folder, so isEmpty() means everything written there
     * was handled.
     */
    private fun cleanLogDir() = File(DataConstants.root_Path, "log").apply { deleteRecursively(); mkdirs() }

    /**
     * Parses the recorded requests for one path and keeps those that match.
     */
    private fun requests(path: String, match: (JSONObject) -> Boolean): List<JSONObject> =
        TestSupport.backendRequests(path).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter(match) }

    /** The requests of this test's terminal: RequestBean bodies carry its token. */
    private fun mine(path: String) = requests(path) { it.optJSONObject("json")?.optString("token") == token }

    private fun taskReports(taskId: String) = requests("updateTerminalTaskSus") {
        it.optJSONObject("json")?.optJSONObject("data")?.optString("id") == taskId
    }

    /**
     * check-time sends a form, so the mac is read from the form's first value.
     */
    private fun checkTimes(mac: String) = requests("check-time") { it.optJSONObject("form")?.optJSONArray("mac")?.optString(0) == mac }

    private fun checkPcs(school: String) = requests("check-pc") { it.getJSONObject("query").optJSONArray("schoolId")?.optString(0) == school }

    private fun readData(school: String) = requests("read-data/save") { it.optJSONObject("json")?.optString("schoolId") == school }

    /** Adds (or removes) a school whose PC reader is on to the stand-in's data. */
    private fun setPcReader(school: String, on: Boolean) {
        // Reads the backend's current data, drops any entry for this school, adds it back only
        // when on, and writes the whole set back, so calling it twice leaves one entry.
        val data = JSONObject(TestSupport.http("GET", BACKEND + "__data"))
        val schools = data.getJSONArray("schools")
        val kept = JSONArray()
        for (i in 0 until schools.length()) if (schools.getJSONObject(i).optString("schoolId") != school) kept.put(schools.get(i))
        if (on) kept.put(JSONObject().put("schoolId", school).put("pcReader", true))
        TestSupport.http("PUT", BACKEND + "__data", data.put("schools", kept).toString())
    }

    private fun ossObjects() = JSONArray(TestSupport.http("GET", OSS + "__objects")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * lastOrNull takes the latest upload under that key, since the storage server may also hold
     * objects stored by earlier runs.
     */
    private fun ossMd5(key: String): String? = ossObjects().lastOrNull { it.getString("key") == key }?.getString("md5")

    private fun ossKeys(part: String) = ossObjects().map { it.getString("key") }.filter { it.contains(part) }

    /**
     * Hex MD5 digest, two lowercase digits per byte, in the same form as the storage server's md5
     * field.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
