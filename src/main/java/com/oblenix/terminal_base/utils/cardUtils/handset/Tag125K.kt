/*
 * Switches the 125K reader's power through a GPIO value file and opens its serial port at 9600
 * baud, handing the port's streams to Targs for reading. serialPort keeps the open port for the
 * next close.
 */
package com.oblenix.terminal_base.utils.cardUtils.handset

import com.fl.io.SerialPort
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * 手持机 125K 读卡模块：上下电、打开/关闭串口，串口的输入输出流交给 Targs 读卡
 */
class Tag125K {

    companion object {
        /** 125K 模块所在串口 */
        const val PORT = "/dev/ttyS4"
        const val BAUDRATE = 9600
        /** 125K 模块电源控制（gpio），写 "1" 上电，写 "0" 断电 */
        const val POWER = "/sys/class/gpio/gpio_125k/value"
    }

    var serialPort: SerialPort? = null

    /**
     * 125K 模块上电
     */
    fun openTag125KPower() {
        setPower("1")
    }

    /**
     * 125K 模块断电
     */
    fun closeTag125KPower() {
        setPower("0")
    }

    /**
     * Failures are only logged, so the caller never learns that the power write did not happen.
     */
    private fun setPower(value: String) {
        try {
            FileOutputStream(POWER).use { it.write(value.toByteArray()) }
        } catch (e: Exception) {
            Timber.e("125K 电源设置失败 $value ${e.message}")
        }
    }

    /**
     * 打开 125K 串口，把输入输出流交给 Targs
     */
    fun openTag125KPort() {
        // Any earlier port is closed first, so a reopen never leaves two ports open; if the port
        // cannot be opened, serialPort stays null.
        closeTag125KPort()
        try {
            val port = SerialPort(File(PORT), BAUDRATE, 0)
            serialPort = port
            Targs.getInstance().init(port.inputStream, port.outputStream)
        } catch (e: Exception) {
            Timber.e("125K 串口打开失败 ${e.message}")
        }
    }

    /**
     * 关闭 125K 串口
     */
    fun closeTag125KPort() {
        serialPort?.close()
        serialPort = null
    }
}
