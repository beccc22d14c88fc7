package com.oblenix.terminal_no_face

import android.os.Build
import android.view.View
import android.widget.TextView
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.baseMvp.imp.ImpBaseModel
import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.DataInner
import com.oblenix.terminal_base.utils.adsUtils.PlayAds
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.utils.cardUtils.handset.Targs
import com.oblenix.terminal_base.utils.otherUtil.ttsUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_no_face.TestSupport.launch
import com.oblenix.terminal_no_face.TestSupport.user
import com.oblenix.terminal_no_face.TestSupport.waitUntil
import com.oblenix.terminal_no_face.mvp.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * S4 (handheld reader), S6 (standby picture ads), S9 (terminal counts), then the rules the card swipe
 * and the standby screen rest on: reader frames, the handheld answer, card outcomes, spoken text,
 * the 60-second duplicate rule and the ad date windows.
 */
@RunWith(RobolectricTestRunner::class)
class CardAndScreenRulesTest {

    private lateinit var dir: File
    private val buildModel = Build.MODEL

    @Before
    fun setUp() {
        CardUtils.sameCardNum = "" // the readers drop the card read last within 1 s: an earlier test may have read it
        dir = Files.createTempDirectory("cardrules").toFile()
        DataInner.allCards.clear()
        DataInner.allUsersByCards.clear()
        BaseApplication.countBean = null
        BaseApplication.needCheckSameOne = true
        BaseApplication.isNeedUpload = false
        // BaseService sets up the speech engine; Robolectric's engine never reports ready by itself.
        ttsUtils.initTTS(RuntimeEnvironment.getApplication())
        ttsUtils.isSpeakReady = true
        ttsUtils.speaking = false
        ttsUtils.queue?.clear()
        // the readers (left ttyS2, right ttyS3) and the lock board (ttyS1) read and write files here
        System.setProperty("serial.map", "/dev/ttyS2=$dir/left,/dev/ttyS3=$dir/right,/dev/ttyS1=$dir/lock")
    }

    @After
    fun tearDown() {
        TestSupport.closeReaders()
        System.clearProperty("serial.map")
        RxJavaPlugins.reset()
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", buildModel)
        dir.deleteRecursively()
    }

    // ---------------------------------------------------------------- jobs

    /** S4: on a P8 the 125K port answers 0xAA with a 6-byte frame; the padded number's teacher is shown. */
    @Test
    fun handheldModelReadsThe125KAnswerAndShowsTheSwipe() {
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "P8")
        val answer = File(dir, "125k-in")
        val sent = File(dir, "125k-out")
        answer.writeBytes(TestSupport.targsFrame(0x01, 0x00, 0x01, 0xE2, 0x40)) // 0x0001E240 = 123456
        System.setProperty("serial.map", "/dev/ttyS4=$answer:$sent")
        enroll(user("T4", "何老师", type = 1), "0000123456")

        val activity = launch().get()

        assertTrue(waitUntil(15_000) { text(activity, R.id.read_sus) == "何老师" })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.read_sus).visibility)
        assertEquals(0xAA.toByte(), sent.readBytes().first())
    }

    /** S6: a type-1 ad in its window shows its pictures playTime s each; once gone, the placeholder ("1"). */
    @Test
    fun standbyRotatesPictureAdsThenFallsBackToThePlaceholder() {
        val pics = listOf("$dir/ad-1.jpg", "$dir/ad-2.jpg") // no such files: the load fails, the rotation goes on
        ad("A1", 1, 1, day(-1), day(1), pics, playTime = 1).save()

        val activity = launch().get()

        val changes = mutableListOf<Pair<String, Long>>() // what is shown, from when (the first one maybe earlier)
        assertTrue(waitUntil(10_000) {
            if (changes.lastOrNull()?.first != activity.currentAd) changes.add(activity.currentAd to System.currentTimeMillis())
            changes.size >= 3 && changes.map { it.first }.containsAll(pics)
        })
        assertTrue("each picture stays playTime s: $changes", changes[2].second - changes[1].second >= 800)
        LitePal.deleteAll(AdsBean::class.java)
        assertTrue(waitUntil(10_000) { activity.currentAd == "1" })
    }

    /** S9: KeyStatusManager counts at once and every 20 s until stopped; the fail view shows the summary. */
    @Test
    fun terminalCountsLandInCountBeanEvery20sAndShowOnTheFailView() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        user("T1", "甲", type = 1).save()
        user("T1", "甲", type = 1).save() // the same teacher twice counts once
        user("T2", "乙", type = 1, isOnJob = 2).save()
        user("S1", "丙", type = 0, parentId = "P1").save()
        user("S1", "丙", type = 0, parentId = "P2").save()
        user("S2", "丁", type = 0, studentStatus = 0, parentId = "P3").save()
        CardUser("T1", "1", "1", "1", 1).save()
        CardUser("S1", "2", "2", "1", 1).save()
        CardUser("S2", "3", "3", "1", 2).save()
        attendance("T1", Date(), uploaded = false).save()
        attendance("S1", Date(), uploaded = false).save()
        attendance("S1", Date(), uploaded = true).save()

        val activity = launch().get()
        assertTrue(waitUntil { clock.triggerActions(); BaseApplication.countBean != null })
        BaseApplication.countBean!!.run {
            assertEquals(listOf("1", "1", "3", "2", 2), listOf(teacherCount, studentCount, parentCount, cardNum, recordUnUpload))
        }

        user("T3", "戊", type = 1).save()
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        assertTrue(waitUntil { BaseApplication.countBean?.teacherCount == "2" })

        swipe("4000000009")
        assertTrue(waitUntil { text(activity, R.id.read_fail).trim() == "4000000009" })
        val summary = text(activity, R.id.terminal_info_text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.terminal_info_text).visibility)
        listOf("本机有效卡: 2", "本机在读学生: 1", "本机在职教师: 2", "本机未上传记录:  2").forEach {
            assertTrue("$it in $summary", summary.contains(it))
        }

        KeyStatusManager.getInstance().stop() // as MainActivity.onDestroy does: no more counts
        user("T8", "己", type = 1).save()
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        assertFalse(waitUntil(1_500) { BaseApplication.countBean?.teacherCount == "3" })
    }

    // ---------------------------------------------------------------- rules

    /** 14-byte frames: a split frame is joined, a repeat within 1 s and the empty card are dropped. */
    @Test
    fun readerFramesDecodeToCardNumbers() {
        val got = Collections.synchronizedList(mutableListOf<String>())
        CardUtils.initSerialPort { got.add(it) }
        val a = TestSupport.readerFrame("5000000001")
        File(dir, "left").appendBytes(a.copyOfRange(0, 6))
        Thread.sleep(150)
        File(dir, "left").appendBytes(a.copyOfRange(6, 14))
        assertTrue(waitUntil { got.size == 1 })

        swipe("5000000001") // the same card again at once
        Thread.sleep(150)
        swipe("0000000000") // no card
        Thread.sleep(150)
        swipe("5000000002")
        assertTrue(waitUntil { got.size == 2 })
        File(dir, "right").appendBytes(TestSupport.readerFrame("5000000003"))
        assertTrue(waitUntil { got.size == 3 })
        // both readers at once: a whole right frame arrives inside a split left one
        val b = TestSupport.readerFrame("5000000004")
        File(dir, "left").appendBytes(b.copyOfRange(0, 6))
        Thread.sleep(150)
        File(dir, "right").appendBytes(TestSupport.readerFrame("5000000005"))
        assertTrue(waitUntil { got.size == 4 })
        File(dir, "left").appendBytes(b.copyOfRange(6, 14))
        assertTrue(waitUntil { got.size == 5 })
        assertEquals(listOf("5000000001", "5000000002", "5000000003", "5000000005", "5000000004"), got.toList())
    }

    /** Targs: the sixth byte must be the XOR of the first five; bytes 1-4 become a 10-digit number. */
    @Test
    fun handheldAnswerIsXorCheckedAndPaddedToTenDigits() {
        fun read(frame: ByteArray): String {
            val out = ByteArrayOutputStream()
            val targs = Targs()
            targs.init(ByteArrayInputStream(frame), out)
            val card = targs.readCards()
            assertEquals(listOf(0xAA.toByte()), out.toByteArray().toList())
            return card
        }
        assertEquals("0000123456", read(TestSupport.targsFrame(0x01, 0x00, 0x01, 0xE2, 0x40)))
        assertEquals("4294967295", read(TestSupport.targsFrame(0x01, 0xFF, 0xFF, 0xFF, 0xFF)))
        val bad = TestSupport.targsFrame(0x01, 0x00, 0x01, 0xE2, 0x40)
        bad[5] = (bad[5].toInt() xor 1).toByte()
        assertEquals("", read(bad))
        assertEquals("", read(bad.copyOfRange(0, 5)))
    }

    /** getUserByCard / getCardInfo: which view each card gives, and what is spoken for it; a failing save is handled. */
    @Test
    fun cardOutcomesPickTheViewAndTheSpokenReason() {
        enroll(user("T5", "王芳", type = 1), "123456") // stored without the reader's leading zeros
        enroll(user("T6", "离职", type = 1, isOnJob = 2), "1600000005")
        BaseApplication.allCards["1600000001"] = CardUser("T5", "1600000001", "1600000001", "1", 2)
        BaseApplication.allCards["3600000001"] = CardUser("T5", "3600000001", "3600000001", "1", 2) // above Int's range
        BaseApplication.allCards["1600000002"] = CardUser("", "1600000002", "1600000002", "1", 1)
        val activity = launch().get()
        val tts = shadowOf(ttsUtils.tts!!)

        for ((card, spoken) in listOf("1600000001" to "该卡已停用", "3600000001" to "该卡已停用", "1600000002" to "该卡未绑定",
                "1600000003" to "该卡未授权", "1600000005" to null)) {
            ttsUtils.speaking = false
            val before = tts.spokenTextList.size
            swipe(card)
            assertTrue(card, waitUntil { text(activity, R.id.read_fail).trim() == card })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.read_fail).visibility)
            if (spoken != null) assertTrue(card, waitUntil { tts.spokenTextList.drop(before).contains(spoken) })
        }
        swipe("0000123456")
        assertTrue(waitUntil { text(activity, R.id.read_sus) == "王芳" })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.read_fail).visibility)

        // a save that throws (a speak window without its times) is handled, not left to RxJava's global handler
        val unhandled = Collections.synchronizedList(mutableListOf<Throwable>())
        RxJavaPlugins.setErrorHandler { unhandled.add(it) }
        PrefsHelper.config = TerminalConfig(runTeacherJson = "[" + speak(b = "", e = "", c = "#教师姓名#老师好") + "]")
        enroll(user("T8", "赵敏", type = 1), "1600000008")
        swipe("1600000008")
        assertTrue(waitUntil { text(activity, R.id.read_sus) == "赵敏" })
        assertFalse(waitUntil(1_500) { unhandled.isNotEmpty() })
    }

    /** replaceSpeakContent: songType picks the list, the time window and the user type pick the entry. */
    @Test
    fun spokenTextFollowsSongTypeTimeWindowAndUserType() {
        val model = ImpBaseModel()
        val never = speak("23:59:59", "00:00:00", "早上好#幼儿姓名#")
        val student = user("S7", "李明明", type = 0).copy(listenName = "明明", orgClassAliase = "大一班", grade_id = 3)
        fun say(config: TerminalConfig, user: User = student): String {
            PrefsHelper.config = config
            return model.replaceSpeakContent(user)
        }

        assertEquals("大一班明明到校", say(TerminalConfig(songType = 0, runByAll = "[$never," + speak(c = "#幼儿所在班级##幼儿姓名#到校") + "]")))
        assertEquals("三年级明明", say(TerminalConfig(songType = 1, runByGrade =
            "[{\"grade_id\":\"2\",\"list\":[${speak(c = "二年级#幼儿姓名#")}]},{\"grade_id\":\"3\",\"list\":[${speak(c = "三年级#幼儿姓名#")}]}]")))
        assertEquals("明明个人", say(TerminalConfig(songType = 2), student.copy(padSetting = "[${speak(c = "#幼儿姓名#个人")}]")))
        assertEquals("", say(TerminalConfig(songType = 3, runByAll = "[${speak(c = "全局")}]")))
        assertEquals("小明", say(TerminalConfig(), student.copy(studentStatus = 0, aliase = "小明")))

        val teacher = user("T7", "王芳", type = 1)
        val teacherJson = "[$never,${speak(c = "#教师姓名#老师好")}]"
        assertEquals("王芳老师好", say(TerminalConfig(songType = 2, runTeacherJson = teacherJson), teacher))
        assertEquals("该卡未授权", say(TerminalConfig(runTeacherJson = teacherJson), teacher.copy(isOnJob = 2)))
    }

    /** checkSqlTime: the newest row of the member decides; within 60 s it is a repeat. */
    @Test
    fun aSwipeRepeatsOnlyWithin60Seconds() {
        val model = ImpBaseModel()
        val now = System.currentTimeMillis()
        attendance("M1", Date(now - 90_000)).save()
        attendance("M1", Date(now - 30_000)).save()
        attendance("M2", Date(now - 90_000)).save()

        assertTrue(model.checkSqlTime("M1"))
        assertFalse(model.checkSqlTime("M2"))
        assertFalse(model.checkSqlTime("M3"))
    }

    /** PlayAds' windows: future, expired and stopped ads never play; a bare end day lasts all day; an ad that ends while others play is deleted; a text ad not begun yet is kept. */
    @Test
    fun pictureAdsPlayOnlyInsideTheirDateWindow() {
        val soon = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + 2500))
        ad("now", 1, 1, time(-3600), time(3600), listOf("now.jpg")).save()
        ad("day", 1, 1, day(0), day(0), listOf("day1.jpg", "day2.jpg", "day3.jpg")).save()
        ad("ending", 1, 1, time(-3600), soon, listOf("ending.jpg")).save()
        ad("future", 1, 1, day(1), day(2), listOf("future.jpg")).save()
        ad("expired", 1, 1, day(-2), time(-60), listOf("expired.jpg")).save()
        ad("stopped", 1, 2, day(-1), day(1), listOf("stopped.jpg")).save()
        ad("text", 3, 1, day(-1), day(1), listOf("text.jpg")).save()
        ad("textLater", 3, 1, day(1), day(2), listOf()).save() // a text ad waits for its window

        val texts = Collections.synchronizedList(mutableListOf<String>())
        PlayAds.playTextAds { texts.add(it) }
        val shown = Collections.synchronizedList(mutableListOf<String>())
        PlayAds.playStandPicAds { if (shown.lastOrNull() != it) shown.add(it) }
        try {
            assertTrue(waitUntil(12_000) { shown.contains("1") && texts.isNotEmpty() })
        } finally {
            PlayAds.picAdsJob?.cancel()
            PlayAds.textAdsJob?.cancel()
        }
        assertEquals(listOf("now.jpg", "day1.jpg", "day2.jpg", "day3.jpg", "1"), shown.toList())
        val left = LitePal.findAll(AdsBean::class.java).map { it.ad_id }.toSet()
        assertEquals(setOf("now", "day", "future", "expired", "stopped", "text", "textLater"), left)
    }

    // ---------------------------------------------------------------- helpers

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun swipe(card: String) = File(dir, "left").appendBytes(TestSupport.readerFrame(card))

    /** The memory maps a swipe reads (DataStatusUtl fills them from the tables). */
    private fun enroll(user: User, card: String) {
        BaseApplication.allUsersByCards[user.userId] = user
        BaseApplication.allCards[card] = CardUser(user.userId, card, card, "1", 1)
    }

    private fun attendance(member: String, at: Date, uploaded: Boolean = false) = AttendanceInfoBean(uploaded,
        "", 1, 1, "", "", "", member, "", "", "", "", "", "", 0,
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at), "", "", "", "")

    private fun speak(b: String = "00:00", e: String = "23:59:59", c: String) =
        "{\"beginTime\":\"$b\",\"endTime\":\"$e\",\"content\":\"$c\"}"

    private fun ad(id: String, type: Int, status: Int, begin: String, end: String, pics: List<String>, playTime: Long = 1) =
        AdsBean(id, id, type, "", pics.joinToString(",", "[", "]") { "\"$it\"" }, status, begin, end, playTime, 0)

    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    private fun time(offsetS: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + offsetS * 1000L))
}
