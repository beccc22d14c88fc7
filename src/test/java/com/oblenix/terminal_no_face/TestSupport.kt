package com.oblenix.terminal_no_face

import android.Manifest
import android.widget.TextView
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.bean.User
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_no_face.mvp.MainActivity
import com.rabbitmq.client.Channel
import com.rabbitmq.client.ConnectionFactory
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * What the tests share: the program started as the launcher starts it, and the hosts .ci/run starts
 * (the RabbitMQ broker on localhost, the backend stand-in on 127.0.0.1:8090, the OSS stand-in on :9000).
 */
object TestSupport {
    const val BACKEND = "http://127.0.0.1:8090/"
    const val OSS = "http://127.0.0.1:9000/"

    val PERMISSIONS = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.GET_TASKS, Manifest.permission.READ_LOGS, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)

    fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMISSIONS)

    /** MainActivity created, started and resumed with every permission held. Never destroy it: that ends the JVM. */
    fun launch(): ActivityController<MainActivity> {
        grantAll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    /**
     * Closes the fixed readers' ports and waits until their loops have ended (a read of a closed port ends the
     * loop): each loop reads whatever port CardUtils holds at each turn, so a loop of an earlier screen still
     * busy with a swipe would otherwise read the next test's port for its own screen.
     */
    fun closeReaders() {
        CardUtils.mSerialPort?.close(); CardUtils.mSerialPort1?.close()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (thread, stack) ->
                thread.name.startsWith("initReacCard") && stack.any { it.methodName.startsWith("getCardInput") } }) Thread.sleep(50)
    }

    /** A frame of the fixed readers (14 bytes): 0x02, the card number's 10 ASCII digits, 0x0D 0x0A 0x03. */
    fun readerFrame(card: String) = byteArrayOf(0x02) + card.toByteArray() + byteArrayOf(0x0D, 0x0A, 0x03)

    /** The text of the toast shown last (a plain one's text, or the message of its view). */
    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The handheld 125K reader's answer as Targs reads it: the given bytes, then their XOR. */
    fun targsFrame(vararg b: Int) = (b.toList() + b.reduce { x, y -> x xor y }).map { it.toByte() }.toByteArray()

    /** A config bound to the backend stand-in and the local broker, running every day (setConfig needs w1..w7). */
    fun boundConfig() = TerminalConfig(isBind = 1, school_id = "S1001", data_server_url = BACKEND, mq_server_url = "localhost",
        runWeekDay = (1..7).joinToString(",", "{", "}") { "\"w$it\":true" })

    /** A user of school S1001 with the fields every stored row needs; the others keep User's defaults. */
    fun user(userId: String, name: String = userId, type: Int, parentId: String = "0", studentStatus: Int = 1, isOnJob: Int = 1) =
        User(0, userId, name, "", school_id = "S1001", birthday = "", type = type, studentStatus = studentStatus, faceUrl = "",
            faceFeature = ByteArray(0), isOnJob = isOnJob, parentId = parentId, upTime = "")

    /** Runs the main looper and waits (real time) until the condition holds; false on time-out. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
        return condition()
    }

    fun http(method: String, url: String, body: String? = null): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** The requests the backend stand-in recorded whose path contains pathPart, oldest first. */
    fun backendRequests(pathPart: String = ""): JSONArray =
        JSONArray(http("GET", BACKEND + "__requests?path=" + pathPart))

    fun resetBackend() { http("POST", BACKEND + "__reset", "") }

    private val mq by lazy {
        ConnectionFactory().apply { host = "localhost"; username = "MQ_USERNAME"; password = "MQ_PASSWORD" }.newConnection()
    }

    /** A channel to the local broker; the queue is declared as the program declares its queues. */
    fun channel(queue: String): Channel = mq.createChannel().apply { queueDeclare(queue, true, false, false, null) }

    fun publish(queue: String, message: String) = channel(queue).use { it.basicPublish("", queue, null, message.toByteArray()) }

    /** The next message in the queue, waiting up to timeoutMs; null when none came. */
    fun take(queue: String, timeoutMs: Long = 15_000): String? = channel(queue).use { ch ->
        var found: String? = null
        waitUntil(timeoutMs) { ch.basicGet(queue, true)?.let { found = String(it.body) }; found != null }
        found
    }

    fun purge(queue: String) = channel(queue).use { it.queuePurge(queue) }
}
