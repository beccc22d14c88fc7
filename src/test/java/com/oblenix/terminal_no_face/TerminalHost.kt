package com.oblenix.terminal_no_face

import android.app.Service
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.camera.CameraHelpers
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.utils.cardUtils.handset.Tag125K
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.oblenix.terminal_no_face.mvp.MainActivity
import com.google.gson.Gson
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.MessageProperties
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The program's host for the start command (stubs/start.sh): Robolectric plays the Android device. Not a test
 * (its name keeps it out of Surefire). It does what the device and its user do, no more: the launcher creates
 * MainActivity, the user taps Allow, started services are created, the TTS engine reports ready, the camera
 * delivers preview frames, the display draws the screen, and the main looper runs in real time. The device's flash
 * (the app's data directory and its external storage) is kept in <host.dir>/device between starts; the property
 * host.model makes the device that model (Build.MODEL). Standard input, one line each: a 10-character card number
 * (a 14-byte frame on the left reader's device; on the handheld models the 125K reader's answer frame), `tap NAME`
 * (clicks the shown view whose id name or text is NAME, in the top dialog first), or `back` (Back, then the
 * dialog's confirm button). Every toast is printed as `toast: TEXT`. The screen 5 s after start and 3 s after each
 * swipe or tap: <host.dir>/screens/swipe-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi") // a 7-inch terminal screen
class TerminalHost {
    private val dir = File(System.getProperty("host.dir", "app/target/host"))

    @Test
    fun session() {
        val app = RuntimeEnvironment.getApplication()
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "terminal-host") // this device's serial; the tests' is "unknown"
        System.getProperty("host.model", "").takeIf { it.isNotEmpty() }?.let { ReflectionHelpers.setStaticField(Build::class.java, "MODEL", it) }
        // the device's flash, in place before the program reads it: Robolectric's fresh data directory becomes a
        // link to the kept one, and the external storage is the kept one
        val flash = File(dir, "device").absoluteFile
        File(flash, "data").mkdirs()
        File(app.applicationInfo.dataDir).let { it.deleteRecursively(); Files.createSymbolicLink(it.toPath(), File(flash, "data").toPath()) }
        LitePal.initialize(app) // the Application opened its database in the fresh directory: it opens the kept one
        ShadowEnvironment.setExternalStorageDirectory(File(flash, "sdcard").apply { mkdirs() }.toPath())
        println("device storage: $flash/sdcard")
        val queue = AppUtils.getCPUSerial()
        File(dir, "queue").writeText(queue)
        println("device queue: $queue")

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity).lastRequestedPermission?.let { r -> // the user taps Allow
            shadowOf(app).grantPermissions(*r.requestedPermissions)
            activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }

        val looper = shadowOf(Looper.getMainLooper())
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.add(it.trim()) } }
        val preview = activity.findViewById<TextureView>(R.id.texture_preview)
        var surface: SurfaceTexture? = null
        var tts: TextToSpeech? = null
        var frameAt = 0L
        var display: Bitmap? = null
        var shotAt = System.currentTimeMillis() + 5000 // the standby screen: screens/swipe-0.png
        var shots = -1
        var last = System.currentTimeMillis()
        var toasts = 0
        while (true) {
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
            shadowOf(app).nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            }
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== tts }?.let { // engine bound
                tts = it
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            if (surface == null && preview.surfaceTextureListener != null) { // the view's surface is ready
                surface = SurfaceTexture(0)
                preview.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, preview.width, preview.height)
            }
            if (now - frameAt >= 100) { // 10 times a second: the camera's preview frame; the display draws the screen
                frameAt = now
                if (surface != null) camera(activity)?.let { shadowOf(it).invokePreviewCallback(frame(it.parameters.previewSize, now)) }
                val view = activity.window.decorView
                display = display ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                display!!.eraseColor(0)
                view.draw(Canvas(display!!))
            }
            if (shotAt in 1..now) {
                shotAt = 0
                val file = File(dir, "screens/swipe-${++shots}.png")
                file.parentFile.mkdirs()
                FileOutputStream(file).use { display!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("host: screen written to ${file.absolutePath}")
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${TestSupport.latestToast()}")
            }
            if (activity.isFinishing) controller.pause().stop().destroy() // onDestroy ends the process
            val line = lines.poll()
            when {
                line == null -> Thread.sleep(20)
                line == "back" -> {
                    activity.onBackPressed()
                    looper.idle()
                    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                line.startsWith("tap ") -> {
                    val name = line.removePrefix("tap ").trim()
                    val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView }
                    val view = (roots + activity.window.decorView).firstNotNullOfOrNull { find(it, name) }
                    if (view == null) println("host: no shown view `$name`") else view.performClick()
                    shotAt = now + 3000
                }
                line.length == 10 && Build.MODEL in CardUtils.handTerminal -> {
                    val n = line.toLongOrNull()?.takeIf { it <= 0xFFFFFFFFL } // the frame holds four bytes
                    if (n == null) println("host: the 125K reader's card numbers are 0000000000 to 4294967295")
                    else File(reader(Tag125K.PORT)).appendBytes(TestSupport.targsFrame(0x01, (n shr 24).toInt() and 0xFF,
                        (n shr 16).toInt() and 0xFF, (n shr 8).toInt() and 0xFF, n.toInt() and 0xFF))
                    shotAt = now + 3000
                }
                line.length == 10 -> {
                    File(reader("/dev/ttyS${PrefsHelper.config.leftCardSerialPort}")).appendBytes(TestSupport.readerFrame(line))
                    shotAt = now + 3000
                }
                line.isNotEmpty() -> println("host: type a 10-character card number, `tap NAME` or `back`")
            }
        }
    }

    /** The file a reader's device is mapped to by serial.map (the one it reads, for an IN:OUT entry). */
    private fun reader(device: String): String {
        val entry = System.getProperty("serial.map", "").split(",").first { it.substringBefore("=") == device }
        return entry.substringAfter("=").substringBefore(":")
    }

    /** The shown, clickable view whose id name or text is NAME, in the tree under v. */
    private fun find(v: View, name: String): View? = when {
        !v.isShown -> null
        v.isClickable && (v.id != View.NO_ID && runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() == name ||
            v is TextView && v.text.toString() == name) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), name) }
        else -> null
    }

    private fun camera(activity: MainActivity): Camera? = try {
        CameraHelpers::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity.cameraHelper) as Camera?
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

    /** An NV21 frame: a moving grey gradient. */
    private fun frame(size: Camera.Size, now: Long) = ByteArray(size.width * size.height * 3 / 2) { i ->
        if (i < size.width * size.height) ((i % size.width + i / size.width + now / 20) % 200 + 30).toByte() else 128.toByte()
    }

    companion object {
        /** Runs the session; it ends with the program (exit code 0) or with its failure (1). */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(TerminalHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Publishes a server task to the device's queue, as the backend's console does: TYPE DATA [QUEUE]. */
object PublishTask {
    @JvmStatic
    fun main(args: Array<String>) {
        val queue = args.getOrNull(2) ?: File(System.getProperty("host.dir", "app/target/host"), "queue").readText()
        val task = Gson().toJson(TaskBean(args[0].toInt(), args[1], "console-${System.currentTimeMillis()}", System.currentTimeMillis()))
        ConnectionFactory().apply { host = "localhost"; username = "MQ_USERNAME"; password = "MQ_PASSWORD" }.newConnection().use { c ->
            c.createChannel().use { ch ->
                ch.queueDeclare(queue, true, false, false, null) // as the program declares its queues
                ch.basicPublish("", queue, MessageProperties.PERSISTENT_TEXT_PLAIN, task.toByteArray())
            }
        }
        println("published to $queue: $task")
    }
}
