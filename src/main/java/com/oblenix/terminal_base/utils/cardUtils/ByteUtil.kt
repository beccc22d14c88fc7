/*
 * Turns hex text into bytes, two characters per byte.
 */
package com.oblenix.terminal_base.utils.cardUtils

/**
 * 字节工具
 */
object ByteUtil {

    /**
     * 16进制字符串转字节数组，如 "AA03" -> {0xAA, 0x03}；每两位一个字节，大小写均可
     */
    fun hexStr2bytes(hex: String): ByteArray {
        // An odd trailing character is dropped: "ABC" gives one byte, 0xAB.
        val len = hex.length / 2
        val bytes = ByteArray(len)
        for (i in 0 until len) {
            bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return bytes
    }
}
