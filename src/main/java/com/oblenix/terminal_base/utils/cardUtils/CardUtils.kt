/*
 * Reads card numbers and drives a lock board. On models listed in handTerminal it reads from a
 * handheld 125K reader; on other models it reads from two serial readers, left and right. Both
 * serial readers share sameCardNum and cardTime, so a number already reported by either one is
 * dropped for a second before the callback sees it again. initSerialPort also opens a third serial
 * port whose stream, mOutputStream2, carries every door and compartment command, so openDoor,
 * openChannel and closeChannel write nothing until it has run. isLeft records which serial reader
 * last sent bytes, and openDoor uses it to choose a door.
 */
package com.oblenix.terminal_base.utils.cardUtils

import android.app.smdt.SmdtManager
import android.os.Build
import android.util.Log
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.utils.cardUtils.handset.Tag125K
import com.oblenix.terminal_base.utils.cardUtils.handset.Targs
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.fl.io.SerialPort
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.delay
import timber.log.Timber

object CardUtils {

    /**
     * openChannel changes these arrays in place by replacing one selection byte, so each array
     * holds the bit of the last compartment chosen in its range.
     */
    val cmdChannel1to4 = byteArrayOf(0x01, 0x00, 0x0d)// 1-4
    val cmdChannel5to8 = byteArrayOf(0x10, 0x00, 0x0d)// 5-8
    val cmdChannel9to12 = byteArrayOf(0x00, 0x01, 0x0d)// 9-12
    /**
     * Sent by closeChannel() in place of any channel command.
     */
    val cmdClose = byteArrayOf(0x00, 0x00, 0x0d)

    var mSerialPort: SerialPort? = null
    var mSerialPort1: SerialPort? = null
    var mSerialPort2: SerialPort? = null
    var mOutputStream2: OutputStream? = null

    private var mInputStream: InputStream? = null
    private var mInputStream1: InputStream? = null
    var mOutputStream: OutputStream? = null
    /**
     * While true, the handheld read loop skips reading; closeHandset sets it and openHandset
     * clears it.
     */
    var handset: Boolean = false
    var isLeft = false
    /**
     * Holds the last nonzero resId given to openChannel; while it is 0, closeChannel() sends
     * nothing.
     */
    var closeChannel = 0//记录上次开的格子

    private var card: String = ""
    var cardTime: Long = 0
    var tag125k = Tag125K()
    var handTerminal = arrayOf("PD805S_A", "pd805", "PD805S", "P8")
    /**
     * sameCardNum and cardTime hold the last accepted number and when it was accepted, so repeats
     * can be filtered.
     */
    var sameCardNum: String = ""
    /**
     * Setting this to false ends both serial read loops after their current read returns.
     */
    var isReadCard = true
    /**
     * Collects hex text from the left reader across reads until it holds whole 28-character
     * frames.
     */
    private var tempCard: String = ""
    private var tempCard1: String = "" // the right reader's frames; tempCard and card are the left's

    /**
     * 实列化串口，监听`串口`数据变化
     */
    fun initSerialPort(function: ((String) -> Unit)) {
        try {
            val config = PrefsHelper.config
            // The trim removes leading and trailing spaces and control characters, so the model
            // name can match a handTerminal entry exactly.
            val model = Build.MODEL.trim { it <= ' ' }
            Timber.e("主机cpu型号名称时$model")
            if (handTerminal.contains(model)) {
                Timber.e("手持机初始化刷卡")
                // The reader's power is turned off and back on, with pauses, before its port is
                // opened; the loop below runs on this thread and never returns.
                CoroutinesUtils.newSingleThread("initHandSetReacCard") {
                    tag125k.closeTag125KPower()
                    delay(200)
                    tag125k.openTag125KPower()
                    delay(1000)
                    tag125k.openTag125KPort()
                    delay(200)

                    while (true) {//读卡
                        if (handset) continue
                        val cardNo = Targs.getInstance().readCards()//读卡号
                        val currentTime = System.currentTimeMillis() - cardTime
                        if (cardNo.isNullOrEmpty()) continue
                        // A different number passes at once; the same number passes only after
                        // more than 1000 ms. For example, the same card seen 300 ms later is
                        // dropped, and seen 1200 ms later it is reported again.
                        if (sameCardNum != cardNo || currentTime > 1000) {//限制重复刷卡
                            sameCardNum = cardNo
                            cardTime = System.currentTimeMillis()
                            if ("0000000000" != cardNo) {
                                function.invoke(cardNo)
                            }
                        }
                    }

                }
                // Returning here skips the serial setup, so on handhelds mOutputStream2 stays null
                // and the door and compartment writes do nothing.
                return
            }
            //获取serialPort实列
            mSerialPort = SerialPort(
                File("/dev/ttyS${config.leftCardSerialPort}"),
                9600, 0
            )
            mInputStream =
                (mSerialPort?.inputStream)//获取InputStream
            mOutputStream =
                (mSerialPort!!.outputStream)//获取OutputStream

            // getCardInput blocks on read in a loop, so each reader gets its own thread.
            CoroutinesUtils.newSingleThread("initReacCard") {
                getCardInput { it ->//左边
                    val currentTime = System.currentTimeMillis() - cardTime
                    if (it.isNotEmpty() && (sameCardNum != it || currentTime > 1000)) {
                        sameCardNum = it
                        cardTime = System.currentTimeMillis()
                        if ("0000000000" != it) {
                            function.invoke(it)
                        }
                    }
                }
            }

            mSerialPort1 = SerialPort(
                File("/dev/ttyS${config.rightCardSerialPort}"),
                9600, 0
            )
            mInputStream1 = (mSerialPort1?.inputStream)//获取InputStream
            CoroutinesUtils.newSingleThread("initReacCards") {
                getCardInputs { it ->//右边
                    val currentTime = System.currentTimeMillis() - cardTime
                    if (it.isNotEmpty() && (sameCardNum != it || currentTime > 1000)) {
                        sameCardNum = it
                        cardTime = System.currentTimeMillis()
                        if ("0000000000" != it) {
                            function.invoke(it)
                        }
                    }
                }
            }

            /**
             * 移柜
             */

            var lockPort = "ttyS1"
            if (Build.MODEL == "3288A") {
                lockPort = "ttyS0"
            }
            Timber.e("分区门禁 Build.MODEL  =  ${Build.MODEL}")
            Timber.e("分区门禁 isArea  =  ${PrefsHelper.config.isArea}")
            Timber.e("分区门禁 设置的串口  =  $lockPort")

            // The lock board runs at 9600 baud only when isArea is 1, and at 19200 baud otherwise.
            mSerialPort2 =
                SerialPort(
                    File("/dev/$lockPort"), if (PrefsHelper.config.isArea != 1) 19200 else 9600, 0
                )
            mOutputStream2 = mSerialPort2!!.outputStream

        } catch (ex: Exception) {
            Timber.e("初始化刷卡失败")
            ex.printStackTrace()
        }
    }

    fun closeHandset() {
        handset = true
        // Stopping reads first means the loop does not call readCards while the port is closed.
        tag125k.closeTag125KPort()
    }

    /**
     * The power cycle runs before handset is cleared, so reading resumes only once the port is
     * reopened.
     */
    fun openHandset() {
        CoroutinesUtils.launch {
            tag125k.closeTag125KPower()
            delay(200)
            tag125k.openTag125KPower()
            delay(1000)
            tag125k.openTag125KPort()
            delay(200)
            handset = false
        }
    }

    /**
     * 打开锁控板门禁
     */
    fun openDoor() {
        Timber.e("openDoor----1--" + Build.MODEL)
        // On these two models a relay is switched as well, and the lock-board command below is
        // still sent.
        if (Build.MODEL == "rk32_88XT" || Build.MODEL == "rk3288XT") {
            try {
                SmdtManager.create(BaseApplication.context)
                SmdtManager.setRelayIoMode(1, 5)
                SmdtManager.setRelayIoValue(1)
            } catch (e: Exception) {
                Timber.e("openDoor 继电器开门失败 ${e.message}")
            }
        }
        Timber.e("openDoor----2--" + Build.MODEL)

        // The door follows whichever serial reader last received bytes, not the reader that
        // produced the last accepted card.
        if (isLeft) mOutputStream2?.write(DataConstants.OPEN_LEFT_DOOR) else mOutputStream2?.write(
            DataConstants.OPEN_RIGHT_DOOR
        )
        if (Build.MODEL == "rk32_88XT"||Build.MODEL == "rk3288XT") {

        }
        Timber.e("openDoor----3--" + Build.MODEL)

    }

    /*******************************************开柜********************************************/
    fun openChannel(resId: Int) {
        if (resId == 0)
            return
        closeChannel = resId

        //开仓
        var channel = findChannel(closeChannel)
        when (channel) {
            1 -> cmdChannel1to4[0] = 0x01
            2 -> cmdChannel1to4[0] = 0x02
            3 -> cmdChannel1to4[0] = 0x04
            4 -> cmdChannel1to4[0] = 0x08
            5 -> cmdChannel5to8[0] = 0x10
            6 -> cmdChannel5to8[0] = 0x20
            7 -> cmdChannel5to8[0] = 0x40
            8 -> cmdChannel5to8[0] = 0x80.toByte()
            9 -> cmdChannel9to12[1] = 0x01
            10 -> cmdChannel9to12[1] = 0x02
            11 -> cmdChannel9to12[1] = 0x04
            12 -> cmdChannel9to12[1] = 0x08
        }
        if (channel in 1..4) {
            mOutputStream2?.write(cmdChannel1to4)
        } else if (channel in 5..8) {
            mOutputStream2?.write(cmdChannel5to8)
        } else if (channel in 9..12) {
            mOutputStream2?.write(cmdChannel9to12)
        } else {
            Log.i("ReadCardInfoActivity", "无分区指令")
        }
    }

    fun closeChannel() {
        if (closeChannel == 0)
            return
        // The write runs in a coroutine, so closeChannel() returns before the bytes are sent.
        CoroutinesUtils.launch {
            mOutputStream2?.write(cmdClose)
        }
    }

    /**
     * 读卡数据监听，左边
     */
    fun getCardInput(function: ((String) -> Unit)) {
        while (isReadCard) {
            val buffer = ByteArray(64)
            // A null stream ends the loop; a read of -1 or 0 adds nothing and the loop goes on.
            val size = mInputStream?.read(buffer) ?: return

            if (size > 0) {
                isLeft = true
                val info = byteToHexString(buffer, size)
                tempCard += info
                val flag = tempCard.isNotEmpty()
                // Each byte is two hex characters, so 28 characters make one 14-byte frame. When
                // the buffer holds several frames, only the last one is kept. Characters 2 to 21
                // are bytes 1 to 10, which decode turns into the 10-character card number.
                if (flag && tempCard.length % 28 == 0) {
                    if (tempCard.length - 28 > 0) {
                        tempCard = tempCard.substring(tempCard.length - 28)
                    }
                    var serialHex = tempCard.substring(2, 22)//截取序列号
                    card = decode(serialHex)
                    function.invoke(card)
                }
            }
        }
    }

    /**
     * 读卡数据监听，右边
     */
    fun getCardInputs(function: ((String) -> Unit)) {
        while (isReadCard) {
            val buffer = ByteArray(64)
            // A null stream ends the loop; after that no reads come from the right reader.
            val size = mInputStream1?.read(buffer) ?: return

            if (size > 0) {
                isLeft = false
                val info = byteToHexString(buffer, size)
                tempCard1 += info
                val flag = tempCard1.isNotEmpty()
                // Same framing as the left reader, in its own buffer: 14-byte frames, with the card
                // number in bytes 1 to 10.
                if (flag && tempCard1.length % 28 == 0) {
                    if (tempCard1.length - 28 > 0) {
                        tempCard1 = tempCard1.substring(tempCard1.length - 28)
                    }
                    var serialHex = tempCard1.substring(2, 22)//截取序列号
                    val rightCard = decode(serialHex)
                    function.invoke(rightCard)
                }
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, with a leading zero when needed. For example,
     * 0x0A becomes "0A" and -1 becomes "FF".
     */
    fun byteToHexString(bArray: ByteArray, size: Int): String {
        val sb = StringBuffer(size / 2 + size)
        for (i in 0 until size) {
            if (Integer.toHexString(0xFF and bArray[i].toInt()).length < 2) {
                sb.append(0)
            }
            sb.append(Integer.toHexString(0xFF and bArray[i].toInt()).uppercase())
        }
        return sb.toString()
    }

    /**
     * Each pair of uppercase hex digits becomes one byte, and the bytes are read as text in the
     * platform's default charset. For example, "3132" gives "12". The input needs an even length,
     * because each step reads bytes[i + 1].
     */
    fun decode(bytes: String): String {
        val hexString = "0123456789ABCDEF"
        val bytesOutputStream = ByteArrayOutputStream(bytes.length / 2)
        var i = 0
        while (i < bytes.length) {
            bytesOutputStream.write(
                (hexString.indexOf(bytes[i]) shl 4
                        or hexString.indexOf(bytes[i + 1]))
            )
            i += 2
        }
        return String(bytesOutputStream.toByteArray())
    }


    /*******************************************指令********************************************/

    /**
     * 寻仓指令,返回查询柜子的指令
     * @param address 开门的柜子地址 如 01 02 04 等
     * @param channel 查询的柜门编号
     *
     * @return 返回要发送给串口的byte数组
     */
    fun findChannel(address: String, channel: String): ByteArray {
        // The command is assembled as hex text, AA03, then address, then channel, then FF, and
        // turned into bytes by ByteUtil. For example, address "01" and channel "05" give
        // "AA030105FF".
        return ByteUtil.hexStr2bytes("AA03${address}${channel}FF")
    }

    /**
     * 关门的柜子编号
     * @param address 关闭的柜子地址 如 01 02 04 等
     * @param channel 关闭的柜门编号
     */
    fun findCloseChannel(address: String, channel: String): ByteArray {
        // Same layout as findChannel(address, channel), except that the last byte is FC instead of
        // FF.
        return ByteUtil.hexStr2bytes("AA03${address}${channel}FC")
    }

    /**
     * 把柜门编号换算成所在锁控板内的编号 (1-16)
     */
    fun findChannel(channel: Int): Int {
        // Each board holds 16 positions; 37 maps to 5. Values from 1 to 16, values of 0 or less,
        // and values above 80 are returned unchanged.
        return when (channel) {
            in 1..16 -> {
                channel
            }

            in 17..32 -> {
                channel - 16
            }

            in 33..48 -> {
                channel - 32
            }

            in 49..64 -> {
                channel - 48
            }

            in 65..80 -> {
                channel - 64
            }

            else -> {
                channel
            }
        }
    }


    fun findChannelAddress(address: Int): String {

        // Cabinets 1 to 16, and any number outside 17 to 80, get "00"; for example, 20 gives "01"
        // and 70 gives "04".
        return when (address) {
            in 17..32 -> "01"
            in 33..48 -> "02"
            in 49..64 -> "03"
            in 65..80 -> "04"
            else -> "00"
        }

    }

    fun openPX() {
    }

    /**
     * 关闭125K读卡串口
     */
    fun destroy() {

        // Only the handheld reader's port is closed here; the serial ports opened by
        // initSerialPort are not touched.
        tag125k.closeTag125KPort()

    }

}
