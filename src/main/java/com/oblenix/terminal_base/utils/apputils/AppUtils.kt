/*
 * Static helpers that report device and app facts: package version and signing digest, root
 * markers, a hardware identifier, CPU name and load, storage and memory figures, the phone model
 * and the fields of Build. Most helpers read the platform on their own, from PackageManager, /proc
 * files, shell commands or reflection. getCPUSerial is the one with a chain: it tries
 * /proc/cpuinfo, then getSN, then getMacAddress, and stores the result in PrefsHelper.mac.
 * getCpuRate builds on getMap and getTime. Callers must pass a Context, or BaseApplication.context
 * must be set before the helpers that use it run.
 */
package com.oblenix.terminal_base.utils.apputils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.NetworkInterface
import java.security.MessageDigest

/**
 * Holds only the companion-object helpers; it is never meant to be created.
 */
class AppUtils private constructor() {

    /**
     * Throwing from init blocks any instance, even one built by reflection past the private
     * constructor.
     */
    init {
        throw Error("Do not need instantiate!")
    }

    companion object {
        private val TAG = "AppUtils"
        private val DEBUG = true

        /**
         * Returns -1 when the package manager does not know this app's own package name.
         */
        fun getVerCode(context: Context): Int {
            var verCode = -1
            try {
                val packName = context.packageName
                verCode = context.packageManager.getPackageInfo(packName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return verCode
        }

        /**
         * True when an su binary exists at either of the two common system paths; any exception
         * leaves the result false.
         */
        fun isRoot(): Boolean {
            var bool = false
            try {
                bool = (File("/system/bin/su").exists()
                        || File("/system/xbin/su").exists())

                if (DEBUG)
                    Log.d(TAG, "bool = $bool")
            } catch (e: Exception) {
            }

            return bool
        }

        /**
         * Returns a hardware identifier, cached in PrefsHelper.mac. Each stage uses
         * "0000000000000000" to mean "not found".
         */
        fun getCPUSerial(): String {
            // A stored non-empty value is returned at once, so the lookups below run only while
            // nothing is cached.
            PrefsHelper.mac?.let {
                if(it.isNotEmpty())
                    return it
            }
            var str: String? = ""
            var strCPU = ""
            var cpuAddress = "0000000000000000"
            //读取CPU信息
            val pp = Runtime.getRuntime().exec("cat /proc/cpuinfo ")
            val ir = InputStreamReader(pp.inputStream)
            val input = LineNumberReader(ir)
            //查找CPU序列号
            var i = 0
            // Scans at most 101 lines of /proc/cpuinfo (i from 0 to 100). It stops at end of file
            // or at the first line containing "Serial".
            while (true) {
                if (i > 100) {
                    break
                }
                str = input.readLine()
                if (str != null) {
                    //查找到序列号所在行
                    if (str.indexOf("Serial") > -1) {
                        //提取序列号
                        strCPU = str.substring(str.indexOf(":") + 1, str.length)
                        //去空格
                        cpuAddress = strCPU.trim()
                        break
                    }

                } else {
                    //文件结尾
                    break
                }
                i++
            }
            // Once a line is found, the "Serial" line ": 00abc" yields "00abc": the text after the
            // first colon, trimmed.
            ir.close()
            input.close()
            Log.d("---mac2","${cpuAddress}")
            //第一种手段取不到，就试第二种手段
            if (cpuAddress == "0000000000000000") {
                var sn = getSN()
                if(sn == "0000000000000000"){
                    sn = getMacAddress()
                }else{
                    PrefsHelper.mac = sn
                }
                Log.d("---mac3","${sn}")
                PrefsHelper.mac = sn
                return sn
            } else {
                PrefsHelper.mac = cpuAddress
            }

            return cpuAddress
        }

        /**
         * Any exception, including a reflective call that fails, ends in the catch and yields the
         * marker string.
         */
        private fun getSN(): String {
            try {
                // On API 26 and above only Build.SERIAL is used; its placeholder for ordinary apps
                // (Build.UNKNOWN) counts as no serial. Below that, the properties are tried in order
                // and the first non-empty one wins.
                return if (Build.VERSION.SDK_INT >= 26) {
                    if (Build.SERIAL == Build.UNKNOWN) "0000000000000000" else Build.SERIAL
                } else {
                    // SystemProperties is reached by reflection. The static get(String) is invoked
                    // with the class object as the receiver.
                    val c = Class.forName("android.os.SystemProperties")
                    val get = c.getMethod("get", String::class.java)

                    var sn = get.invoke(c, "ro.serialno") as String
                    if (sn.isEmpty()) {
                        sn = get.invoke(c, "gsm.sn1") as String
                    }
                    if (sn.isEmpty()) {
                        sn = get.invoke(c, "ril.serialnumber") as String
                    }
                    if (sn.isEmpty()) {
                        sn = get.invoke(c, "sys.serialnumber") as String
                    }
                    if (sn.isEmpty()) "0000000000000000" else sn
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "0000000000000000"
        }

        /**
         * Returns the Wi-Fi MAC, or the hardware address of a network interface when Wi-Fi reports
         * the generic placeholder. Falls back to the marker string only when no address was
         * obtained at all.
         */
        fun getMacAddress(): String {
            var macAddress: String? = null
            val wifiManager = BaseApplication.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // When Wi-Fi is off, the adapter is switched on and then straight off again before
            // connectionInfo is read.
            if (!wifiManager.isWifiEnabled) {
                Log.d("---mac_wifi","wifi未开启")
                //手机开启wifi
                wifiManager.setWifiEnabled(true)
                //手机wifi关闭
                wifiManager.setWifiEnabled(false)
            }
            //此处若获取不到则需要重新获取wifi信息，比如重启wifi
            val wifiInfo = wifiManager.connectionInfo
            if (null != wifiInfo) {
                macAddress = wifiInfo.getMacAddress()
                Log.d("---mac4","${macAddress}")
                //获取到的是默认值时，遍历网卡获取硬件地址
                if (macAddress == "02:00:00:00:00:00") {
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces!!.hasMoreElements()) {
                        val netWork = interfaces.nextElement()
                        val tmpByte = netWork.hardwareAddress
                        if (tmpByte == null || tmpByte.size == 0) {
                            continue
                        }
                        val sb = StringBuilder()
                        // "%02X" on a Byte formats the unsigned value, so bytes {0x00, 0x16, 0xE8}
                        // give "00:16:E8:". The trailing colon is then removed.
                        for (b in tmpByte) {
                            sb.append(String.format("%02X:", b))
                        }
                        if (sb.isNotEmpty()) {
                            sb.deleteCharAt(sb.length - 1)
                        }
                        macAddress = sb.toString()
                        if(DEBUG) Log.d("---mac","interfaceName="+netWork.name+", mac="+macAddress)
                    }
                }
            } else {
                Log.d("---mac5","获取不到mac")
            }

            return macAddress ?: "0000000000000000"
        }

        /**
         * Returns the text after the first colon on the first "Hardware" line, untrimmed:
         * "Hardware\t: X" gives " X". Returns null at end of file or on an IOException.
         */
        fun getCpuName(): String? {
            var str2 = ""
            var cpuInfoArray: Array<String>?
            try {
                val localFileReader = FileReader("/proc/cpuinfo")
                //逐行读取，直到找到包含Hardware的行
                BufferedReader(localFileReader).use { localBufferedReader ->
                    while (!str2.contains("Hardware")) {
                        // The elvis return leaves the function from inside use, so the reader is
                        // still closed.
                        str2 = localBufferedReader.readLine() ?: return null
                    }
                }
                cpuInfoArray = str2.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                return cpuInfoArray[1]
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        // 获取数据分区的剩余容量（格式化后的字符串）
        fun getFreeMemory(): String {
            // Free space is the available block count times the block size: 4096 bytes times 1000
            // blocks is 4,096,000 bytes, which formatFileSize renders for the current locale.
            val root = Environment.getDataDirectory()
            val sf = StatFs(root.path)
            val blockSize = sf.blockSize.toLong() // 获取数据块大小
            val availCount = sf.availableBlocks.toLong() // 获取可用数据块数
            return Formatter.formatFileSize(BaseApplication.context, blockSize * availCount)
        }

        //获取ROM内存
        fun getMaxSDMemory(): Long {
            val root = Environment.getDataDirectory()
            val sf = StatFs(root.path)
            // Long, as in getFreeMemory: a partition over 2 GB overflows Int.
            val blockSize = sf.blockSize.toLong()
            val blockCount = sf.blockCount
            // The expression runs left to right, (size / 1024) * 1024, so the result is a byte
            // count rounded down to a multiple of 1024. For example, 4096 * 3 = 12288 gives 12 *
            // 1024 = 12288.
            return (blockSize * blockCount / 1024 * 1024)
        }

        //获取可分配最大内存
        fun getMaxMemory(): Long {
            // The heap ceiling the runtime will try to use, in kilobytes.
            return Runtime.getRuntime().maxMemory() / 1024
        }

        //获取已分配内存的使用百分比
        fun getUseMemory(): String {
            val maxMemory = Runtime.getRuntime().maxMemory()
            val f: Float
            val usedShare: Float
            f = (1024 * 1024).toFloat()
            val m1 = (Runtime.getRuntime().totalMemory() * 1.0 / f).toFloat()
            val m2 = (Runtime.getRuntime().freeMemory() * 1.0 / f).toFloat()
            usedShare = (m1 - m2) / m1
            val usePercent = (usedShare * 100).toInt()

            return usePercent.toString() + "%"
        }

        //获取CPU使用率
        fun getCpuRate(): String {
            // Takes two /proc/stat samples 360 ms apart; usage is (Δtotal − Δidle) * 100 / Δtotal.
            // For example, totals 1000 then 1100 with idle 800 then 870 give (100 − 70) * 100 /
            // 100 = "30%". If the first read fails it returns "0" with no percent sign.
            val map = getMap()
            if (map != null) {
                val total1 = getTime(map)
                val idle1: Long = map.get("idle")?.toLong()
                    ?: throw IllegalStateException("0") // CPU空闲时间
                try {
                    Thread.sleep(360)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                // Unlike the first sample, a failed second read throws here instead of falling
                // back to "0".
                val map2 = getMap()!!
                val total2 = getTime(map2)
                val idle2: Long = map2.get("idle")?.toLong() ?: throw IllegalStateException("0")
                val total = total2 - total1
                val num = (total - (idle2 - idle1)) * 100f / total
                return num.toInt().toString()+"%"
            }
            return "0"
        }

        /**
         * Sums the seven jiffy counters into one total. A missing key throws
         * IllegalStateException, and a non-numeric value throws NumberFormatException from toLong.
         */
        fun getTime(map: Map<String, String>): Long {
            val arg0: Long =
                (map.get("user")?.toLong() ?: throw IllegalStateException("")) //用户空间时间
            var arg1: Long = (arg0 +
                    (map.get("nice")?.toLong() ?: throw IllegalStateException("0"))) //用户进程空间内改变过优先级的运行时间
            var arg2: Long =
                (arg1 + (map.get("system")?.toLong()
                    ?: throw IllegalStateException("0"))) //内核空间时间
            var arg3: Long = (arg2 +
                    (map.get("idle")?.toLong() ?: throw IllegalStateException("0"))) //空闲时间
            var arg4: Long = (arg3 + (map.get("iowait")?.toLong()
                ?: throw  IllegalStateException("0"))) //等待输入/输出的时间(系统不运行进程)
            var arg5: Long = (arg4 +
                    (map.get("irq")?.toLong() ?: throw IllegalStateException("0"))) //硬中断时间
            return  (arg5 + (map.get("softirq")?.toLong()
                ?: throw IllegalStateException("0"))) //软中断时间
        }

        /**
         * Parses only the first line of /proc/stat, the total over all CPUs. Returns null if the
         * file cannot be opened or read.
         */
        fun getMap(): Map<String, String>? {

            try {
                val reader = BufferedReader(
                    InputStreamReader(FileInputStream("/proc/stat"))
                )
                var line = reader.readLine() // cpu 6660 5045 18881 647004 1714 1
                // 362 0 1123 0
                reader.close()
                // The total line starts with "cpu" and two spaces, so split(" ") puts an empty
                // string at index 1 and the user time at index 2. That is why the fields below
                // start at 2.
                val fields = line.split(" ")

                // CPU信息封装在map里
                val result = HashMap<String, String>()
                result.put("user", fields[2])
                result.put("nice", fields[3])
                result.put("system", fields[4])
                result.put("idle", fields[5])
                result.put("iowait", fields[6])
                result.put("irq", fields[7])
                result.put("softirq", fields[8])

                return result

            } catch (e: FileNotFoundException) {
                System.out.println("文件未找到")
                e.printStackTrace()
            } catch (e: IOException) {
                System.out.println("线程异常")
                e.printStackTrace()
            }
            return null

        }

        /**
         * Returns an empty string when this app's package is not found.
         */
        fun getVerName(context: Context): String {
            var verName = ""
            try {
                val packName = context.packageName
                verName = context.packageManager.getPackageInfo(packName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {

                e.printStackTrace()
            }

            return verName
        }

        /**
         * A lowercase 32-character MD5 hex string of the package's first signing certificate, or
         * null when the package is not installed.
         */
        fun getSign(context: Context, pkgName: String): String? {
            try {
                val pis = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
                val databyte = pis.signatures[0].toByteArray()
                return getMD5(databyte)

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Each of the 16 digest bytes becomes two hex characters, high nibble first. Byte 0xA7
         * (-89 as a signed byte) gives 'a' from the masked shift and '7' from the low mask. Any
         * exception returns an empty string.
         */
        private fun getMD5(str: ByteArray): String {
            val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(str)
                val tmp = md.digest()// 16个byte
                val retval = CharArray(32)// 16进制数字
                var k = 0
                for (i in 0..15) {// i 16个byte
                    val byte0 = tmp[i]// 取第i个byte
                    retval[k++] = hexDigits[byte0.toInt().ushr(4).and(0xF)]// 取字节高4位数字
                    retval[k++] = hexDigits[byte0.toInt().and(0xF)]// 取字节低4位数字
                }
                return String(retval)
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }

        }

        /**
         * 获取设备剩余内存
         *
         * Returns current device's available memory.
         *
         * @param context Context to use
         * @return Current device's available memory (MB).
         */
        fun getDeviceUsableMemory(context: Context): Int {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memory)

            // Bytes to whole megabytes, truncated: 3 * 1048576 + 5 bytes gives 3.
            val size = memory.availMem / 0x100000L

            return size.toInt()
        }

        /**
         * 获取手机型号
         */
        fun getMobileModel(): String {
            // trim with it <= ' ' strips both ends of spaces and control characters; a null model
            // becomes an empty string.
            return Build.MODEL?.trim { it <= ' ' } ?: ""
        }

        /**
         * 获取android版本
         */
        fun getSdkVersion(): Int {
            return android.os.Build.VERSION.SDK_INT
        }

        /**
         * 获取设备本机的无线WiFi网络MAC
         *
         * PS：依赖busybox命令
         *
         * @return 返回设备本机的无线WiFi网络MAC
         */
        fun getLocalMacAddressFromBusybox(): String {
            // Without an HWaddr line the command output is returned unchanged. "网络异常" means the
            // command itself could not be run.
            var result: String? = ""
            result = callCmd("busybox ifconfig", "HWaddr")

            if (result == null) {
                return "网络异常"
            }

            // 对该行数据进行解析
            // 例如：eth0      Link encap:Ethernet  HWaddr 00:16:E8:3E:DF:67
            if (result.length > 0 && result.contains("HWaddr") == true) {
                // The offset of 6 skips the "HWaddr" marker itself; trim drops the spaces around the MAC.
                result = result.substring(result.indexOf("HWaddr")+6).trim()
            }
            return result
        }

        /**
         * 调取系统命令，比如busybox ifconfig ，top等
         *
         * @param cmd       busybox ifconfig
         * @param filter    HWaddr
         * @return 包含filter的那一行，找不到时返回已读取的全部内容，命令无法执行时返回 null
         */
        private fun callCmd(cmd: String, filter: String): String? {
            // Lines read before a match are joined with no separator. The finally block closes the
            // reader and destroys the process, including on the early return of a match.
            var result = ""
            var line = ""
            try {
                val proc = Runtime.getRuntime().exec(cmd)
                val `is` = proc.inputStream//InputStream:字节流
                val isr = InputStreamReader(`is`)//InputStreamReader:字符流
                val br = BufferedReader(isr)

                try {
                    while (true) {
                        line = br.readLine() ?: break
                        if (line.contains(filter)) {
                            return line
                        }

                        result += line
                    }
                } finally {
                    br.close()
                    proc.destroy()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // null: the command could not be run (the caller's "网络异常")
                return null
            }

            return result
        }

        /**
         * 获取手机信息
         */
        fun getMobileInfo() : String{
            // Copies every declared field of Build into the JSON by name. An exception stops the
            // loop, but the fields already added are still returned.
            val json = JSONObject()

            try {
                val fields = Build::class.java.declaredFields

                for (field in fields) {
                    field.isAccessible = true
                    val name = field.getName()
                    val value = field.get(null).toString()

                    json.put(name, value)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return json.toString()
        }
    }

}
