/*
 * Robolectric tests drive MainActivity through its screen jobs: permissions and start-up, the
 * standby clock, swipes on both readers, the swipe photo, engineering mode and the exit prompt.
 * Each test points the serial.map property at fresh temporary files. A reader frame appended to
 * the left or right file acts as a swipe, and the commands sent to the lock board collect in the
 * lock file. setUp clears the shared static maps and LitePal tables and starts the speech engine,
 * and tearDown closes the readers and restores the property. Work on other threads is awaited in
 * real time with waitUntil, while idle moves the main looper's virtual clock forward.
 */
package com.oblenix.terminal_no_face

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.AttendanceInfoBean
import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.otherUtil.ttsUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_no_face.TestSupport.waitUntil
import com.oblenix.terminal_no_face.mvp.MainActivity
import com.oblenix.terminal_no_face.service.ServiceTask
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Jobs S1-S8 of the screen, driven through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var left: File
    private lateinit var right: File
    private lateinit var lock: File
    /**
     * The serial.map value from before the test: tearDown puts it back, or clears the property
     * when it was unset.
     */
    private var oldMap: String? = null

    @Before
    fun setUp() {
        CardUtils.sameCardNum = "" // the readers drop the card read last within 1 s: an earlier test may have read it
        // fresh reader and lock-board files for each test: earlier tests' reader threads keep their own
        val dir = Files.createTempDirectory("screen").toFile()
        left = File(dir, "left"); right = File(dir, "right"); lock = File(dir, "lock")
        oldMap = System.getProperty("serial.map")
        // The activity's readers and lock board open these paths; without the mapping, a reader
        // thread left from an earlier test could take frames meant for this one.
        System.setProperty("serial.map", "/dev/ttyS2=$left,/dev/ttyS3=$right,/dev/ttyS1=$lock")
        // These static maps and tables outlive a test in the same JVM, so they are cleared for
        // exact counts such as rows("T1") == 1 and the terminal summary.
        BaseApplication.allCards.clear(); BaseApplication.allUsersByCards.clear()
        BaseApplication.countBean = null; BaseApplication.isShowGongCheng = false
        BaseApplication.isNeedUpload = false; BaseApplication.needCheckSameOne = true
        LitePal.deleteAll(AttendanceInfoBean::class.java); LitePal.deleteAll(User::class.java); LitePal.deleteAll(CardUser::class.java)
        // the engine's onInit never comes under Robolectric: deliver it as the engine would
        ttsUtils.isTest = false; ttsUtils.speaking = false; ttsUtils.queue?.clear()
        ttsUtils.initTTS(app); ttsUtils.onInit(TextToSpeech.SUCCESS)
    }

    @After
    fun tearDown() {
        TestSupport.closeReaders()
        // Restores the mapping saved in setUp, so other test classes see the property as they left
        // it.
        if (oldMap == null) System.clearProperty("serial.map") else System.setProperty("serial.map", oldMap!!)
        // Cleared after the test as well as before it, so the next launch does not begin with this
        // flag set.
        BaseApplication.isShowGongCheng = false
    }

    @Test
    fun s1_permittedAtOnce_initRuns() {
        // With launch the permissions are granted up front, so init runs at once: ServiceTask
        // starts, the activity registers with EventBus and standby shows.
        val act = TestSupport.launch().get()
        assertEquals(ServiceTask::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(EventBus.getDefault().isRegistered(act))
        assertEquals(View.VISIBLE, act.stand_backgound.visibility)
    }

    @Test
    fun s1_missingPermissions_requestedThenToastSettingsOrInit() {
        // Built without TestSupport.launch, so no permissions are granted: the activity asks under
        // request code 100 and runs no init yet.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // Robolectric records the permission prompt as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(EventBus.getDefault().isRegistered(act))
        val perms = request.requestedPermissions
        val denied = IntArray(perms.size) { PackageManager.PERMISSION_DENIED }
        // denied, may ask again: the toast only
        perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // With a rationale still allowed, a denial only shows the toast and starts no activity.
        act.onRequestPermissionsResult(100, perms, denied)
        assertEquals("再无相关权限，部分功能可能无法使用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivity)
        // denied for good: the settings dialog
        perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        // Without a rationale the denial is taken as permanent: the toast changes and
        // EasyPermissions opens its settings dialog through its holder activity.
        act.onRequestPermissionsResult(100, perms, denied)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("并不再询问"))
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // granted after the prompt: initData + initView run
        TestSupport.grantAll()
        act.onRequestPermissionsResult(100, perms, IntArray(perms.size) { PackageManager.PERMISSION_GRANTED })
        // Runs work the grant posted to the main looper before the service and EventBus checks.
        ShadowLooper.idleMainLooper()
        assertEquals(ServiceTask::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(EventBus.getDefault().isRegistered(act))
    }

    @Test
    fun s2_standbyAndClock() {
        val act = TestSupport.launch().get()
        assertEquals(View.VISIBLE, act.stand_backgound.visibility)
        assertEquals(View.VISIBLE, act.timeLayout.visibility)
        // Both ad image views must first get a drawable; standby draws its pictures on another
        // thread.
        assertTrue(waitUntil { act.stand_Adss.drawable != null && act.stand_Adss_up.drawable != null })
        assertTrue(waitUntil { act.timeTV.text.isNotEmpty() })
        assertClock(act)
        // every 15 s it is written again
        act.timeTV.text = ""; act.dateTV.text = ""
        // (a coroutine delay on its own thread: real time, not the looper clock)
        assertTrue(waitUntil(20_000) { act.timeTV.text.isNotEmpty() })
        assertClock(act)
    }

    private fun assertClock(act: MainActivity) {
        val now = Date()
        // The previous minute is accepted too, since the minute can turn between writing and
        // checking: written at 9:59:59.9 and checked at 10:00:00.1, "9:59" still passes. "H:mm"
        // has no leading zero on the hour.
        val times = listOf(now, Date(now.time - 60_000)).map { SimpleDateFormat("H:mm").format(it) }
        assertTrue(act.timeTV.text.toString(), act.timeTV.text.toString() in times)
        // Locale.CHINA makes EEEE the Chinese weekday; time_text must end with a space and this
        // same date.
        val date = SimpleDateFormat("yyyy年M月d日,EEEE", Locale.CHINA).format(now)
        assertEquals(date, act.dateTV.text.toString())
        assertTrue(act.time_text.text.toString().endsWith(" $date"))
    }

    @Test
    fun s3_swipesOnTheReaders() {
        person("T1", "王老师", 1, "0000000101")
        person("S1", "李小明", 0, "0000000202", cls = "大一班")
        val act = TestSupport.launch().get()
        // The fail view shows the terminal summary, so the first count must be in countBean before
        // the unknown card is swiped.
        assertTrue(waitUntil { BaseApplication.countBean != null })
        // unknown card: fail view with the number and the terminal summary, spoken
        swipe(left, "0000000999")
        assertTrue(waitUntil { act.read_fail.visibility == View.VISIBLE })
        assertTrue(act.read_fail.text.contains("0000000999"))
        assertEquals(View.VISIBLE, act.terminal_info_text.visibility)
        assertTrue(act.terminal_info_text.text.contains("本机有效卡"))
        assertEquals(View.GONE, act.stand_backgound.visibility)
        assertTrue(waitUntil { spoken() == "该卡未授权" })
        // Here the refusal stores no row; s5 shows that a bound terminal does store one.
        assertEquals(0, LitePal.count(AttendanceInfoBean::class.java))
        // on-job teacher: teacher view, a row, the left door
        swipe(left, "0000000101")
        assertTrue(waitUntil { act.read_sus.visibility == View.VISIBLE && act.read_sus.text == "王老师" })
        assertEquals(View.GONE, act.read_fail.visibility)
        assertTrue(saved { rows("T1") == 1 })
        // An accepted swipe on the left reader writes the left-door command once to the lock file.
        assertTrue(saved { doors(DataConstants.OPEN_LEFT_DOOR) == 1 })
        // enrolled student on the right reader: class label and name, a row, the right door
        swipe(right, "0000000202")
        assertTrue(waitUntil { act.read_sus.text == " 大一班,李小明" })
        assertTrue(saved { rows("S1") == 1 && doors(DataConstants.OPEN_RIGHT_DOOR) == 1 })
        // the teacher again within 60 s: shown and let in, not stored twice
        swipe(left, "0000000101")
        // A repeat within 60 s still shows the person and opens the door, so the door count
        // reaches 2.
        assertTrue(saved { act.read_sus.text == "王老师" && doors(DataConstants.OPEN_LEFT_DOOR) == 2 })
        // But no second row is stored: the check fails if a row appears within 1.5 s.
        assertFalse(waitUntil(1500) { rows("T1") > 1 })
        // standby again after waitTime s
        val wait = PrefsHelper.config.waitTime.toLong()
        idle(Duration.ofSeconds(wait - 1))
        assertEquals(View.GONE, act.stand_backgound.visibility)
        idle(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, act.stand_backgound.visibility)
        assertEquals(View.VISIBLE, act.timeLayout.visibility)
        assertEquals(View.GONE, act.read_sus.visibility)
    }

    @Test
    fun s5_photoOfTheSwipe() {
        // The bound config is what makes the refused swipe further down store a failure row with a
        // photo.
        PrefsHelper.config = TestSupport.boundConfig()
        person("T1", "王老师", 1, "0000000101")
        val act = TestSupport.launch().get()
        // The presenter creates the camera helper after launch; until then there is no camera to
        // drive.
        assertTrue(waitUntil { act.mPresenter.readCardModel.cameraHelpers != null })
        val helper = act.cameraHelper
        // TextureView has no surface under Robolectric: hand the helper one as the view would
        act.texture_preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        // The helper keeps its Camera in a private field, which is read by reflection to reach its
        // shadow.
        val camera = helper.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(helper) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        val size = camera.parameters.previewSize
        // Delivering one preview frame is what sets isCanTakePic. An NV21 frame needs width *
        // height * 3 / 2 bytes, e.g. 640x480 gives 460800.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 0x60 })
        assertTrue(helper.isCanTakePic)
        val month = SimpleDateFormat("yyyyMM").format(Date())
        // Emptied first, so single() below sees only the photo of this swipe.
        val folder = File(DataConstants.root_Path + "terminal/$month/T1").apply { deleteRecursively() }
        swipe(left, "0000000101")
        assertTrue(saved { rows("T1") == 1 }) // stored after the photo is written
        val photo = folder.listFiles()!!.single()
        assertTrue(photo.name.endsWith(".jpg"))
        // A JPEG file starts with the bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })
        val row = LitePal.where("member_id=?", "T1").find(AttendanceInfoBean::class.java).single()
        // The row keeps the path below root_Path, starting with a slash.
        assertEquals("/terminal/$month/T1/${photo.name}", row.pic)
        // take_pic holds the photo (the preview's size), no longer the 96x96 default head
        assertTrue(waitUntil { (act.take_pic.drawable as BitmapDrawable).bitmap.let { it.width == size.width && it.height == size.height } })
        assertEquals(View.VISIBLE, act.take_pic.visibility)
        // a refused swipe of a bound terminal: a failure row whose photo is under terminal/abormalImg/
        swipe(left, "0000000999")
        // A refused swipe stores its row under member_id "0", with the card number in cpuNo.
        assertTrue(waitUntil { rows("0") == 1 })
        val failRow = LitePal.where("member_id=?", "0").find(AttendanceInfoBean::class.java).single()
        assertEquals("0000000999", failRow.cpuNo)
        assertTrue(failRow.pic, failRow.pic.startsWith("/terminal/abormalImg/") && failRow.pic.endsWith(".jpg"))
        // substring(1) drops the leading slash before joining to root_Path; the photo must not be
        // empty.
        assertTrue(File(DataConstants.root_Path + failRow.pic.substring(1)).length() > 0)
        // the camera not ready (released) when someone else swipes: that row has no photo, not the one before
        person("T2", "李老师", 1, "0000000102")
        // Releasing the camera before the swipe checks that the earlier photo is not reused: the
        // row's pic is "/" alone.
        helper.release()
        swipe(left, "0000000102")
        assertTrue(saved { rows("T2") == 1 })
        assertEquals("/", LitePal.where("member_id=?", "T2").find(AttendanceInfoBean::class.java).single().pic)
    }

    @Test
    fun s7_engineeringMode() {
        val act = TestSupport.launch().get()
        // Opens the engineering panel with the password pad shown and the test layout hidden.
        act.v_action_test.performClick()
        assertEquals(View.VISIBLE, act.ll_gongc.visibility)
        assertEquals(View.VISIBLE, act.ll_psw_lay.visibility)
        assertEquals(View.GONE, act.ll_test_lay.visibility)
        act.tv_psw_sure.performClick()
        assertEquals("请输入密码", toast())
        "123".forEach { key(act, it.toString()) }
        act.tv_psw_sure.performClick()
        assertEquals("密码错误", toast())
        assertEquals(View.GONE, act.ll_test_lay.visibility)
        // Three deletes clear the wrong "123" before the accepted password is typed.
        repeat(3) { key(act, "删除") }
        "233333".forEach { key(act, it.toString()) }
        act.tv_psw_sure.performClick()
        assertEquals(View.GONE, act.ll_psw_lay.visibility)
        assertEquals(View.VISIBLE, act.ll_test_lay.visibility)
        // a run needs two stored cards
        act.tv_action.performClick()
        assertEquals("本地无卡号信息", toast())
        BaseApplication.allCards["0000000301"] = CardUser("U301", "0000000301", "0000000301", "1", 1)
        act.tv_action.performClick()
        assertEquals("本地只有一张卡无法测试工程模式", toast())
        BaseApplication.allCards["0000000302"] = CardUser("U302", "0000000302", "0000000302", "1", 1)
        act.tv_action.performClick()
        assertEquals("执行中...", act.tv_action.text.toString())
        // The button reads "开始执行" again once the run ends; both cards start with "000000030", so
        // either may be in the fail view.
        assertTrue(waitUntil(8_000) { act.tv_action.text == "开始执行" })
        assertEquals("执行到第几个: 1", act.tv_zhixing_indexx.text.toString())
        assertTrue(act.read_fail.text.contains("000000030"))
    }

    @Test
    fun s7_countStaysWithin1to999() {
        val act = TestSupport.launch().get()
        act.v_action_test.performClick()
        "233333".forEach { key(act, it.toString()) }
        act.tv_psw_sure.performClick()
        fun count() = act.tv_countt.text.toString()
        assertEquals("1", count())
        act.tv_jian.performClick(); assertEquals("1", count())
        key(act, "0"); act.tv_jian.performClick(); key(act, "删除"); assertEquals("1", count()) // not "-" from "0" - 1
        key(act, "1"); assertEquals("11", count())
        repeat(2) { key(act, "删除") }; assertEquals("1", count())
        "500".forEach { key(act, it.toString()) }; assertEquals("500", count())
        key(act, "9"); assertEquals("999", count())
        act.tv_adds.performClick(); assertEquals("999", count())
        act.tv_jian.performClick(); assertEquals("998", count())
        repeat(3) { key(act, "删除") }; assertEquals("1", count())
        act.tv_adds.performClick(); assertEquals("2", count())
    }

    @Test
    fun s8_backAsksBeforeExit() {
        val act = TestSupport.launch().get()
        // Back does not finish the activity; it shows an AlertDialog once the looper runs.
        act.onBackPressed()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("确定要退出吗", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(act.isFinishing)
        // confirming is not tried here: it destroys MainActivity, whose onDestroy ends the JVM
    }

    // ---- helpers

    private fun person(id: String, name: String, type: Int, card: String, cls: String? = null) {
        // orgClassAliase supplies the class label shown before a student's name.
        val user = TestSupport.user(id, name, type).apply { orgClassAliase = cls }
        val cardUser = CardUser(id, card, card, "1", 1)
        // Saved to the tables for the counts and rows, and put in the in-memory maps a swipe looks
        // up.
        assertTrue(user.save() && cardUser.save())
        BaseApplication.allUsersByCards[id] = user
        BaseApplication.allCards[card] = cardUser
    }

    /** A reader's 14-byte frame: STX, the 10 ASCII digits CardUtils decodes, 3 trailing bytes. */
    private fun swipe(reader: File, card: String) =
        reader.appendBytes(TestSupport.readerFrame(card))

    /**
     * Rows not yet uploaded; isUpload is matched as "0".
     */
    private fun rows(member: String) =
        LitePal.where("isUpload=? and member_id=?", "0", member).count(AttendanceInfoBean::class.java)

    /** How often the command was written to the lock board. */
    private fun doors(command: ByteArray): Int {
        // An absent lock file means no command was sent yet.
        val sent = if (lock.exists()) lock.readBytes() else ByteArray(0)
        // Counts every start index where the whole command matches. If the file holds fewer bytes
        // than the command, the range is empty and the count is 0.
        return (0..sent.size - command.size).count { i -> command.indices.all { sent[i + it] == command[it] } }
    }

    /** An accepted swipe first pings the network (NetworkUtils.isAvailableByPing): allow for a slow answer. */
    private fun saved(condition: () -> Boolean) = waitUntil(25_000, condition)

    /** Runs the main looper's virtual clock forward. */
    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Null while no engine exists; otherwise the shadow's last spoken text.
     */
    private fun spoken(): String? = ttsUtils.tts?.let { shadowOf(it).lastSpokenText }

    private fun toast(): String? {
        // A toast may be posted to the main looper, so it runs first.
        ShadowLooper.idleMainLooper()
        return TestSupport.latestToast()
    }

    private fun key(act: MainActivity, label: String) {
        // A depth-first search of the number pad for the first TextView whose text is the label;
        // !! fails the test when no key has it.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(act.number)!!.performClick()
    }
}
