package com.oblenix.terminal_base.utils.update_version

import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import com.oblenix.terminal_base.application.BaseApplication
import timber.log.Timber
import java.io.File

/**
 * Installs a downloaded APK: by a shell command on the handheld models, by the system installer
 * on the others.
 */
object Update_Version {

    /**
     * Runs the install command (e.g. "pm install -r <apk>") and waits until it ends.
     */
    fun install(cmd: String) {
        val process = Runtime.getRuntime().exec(cmd)
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        val code = process.waitFor()
        Timber.e("更新逻辑 安装命令 = $cmd 结果 = $code $output $error")
    }

    /**
     * Hands the APK to the system installer.
     */
    fun installNew(file: File) {
        // The installer is given a file:// address; without this policy Android N and later
        // refuse to let such an address leave the app.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        BaseApplication.context.startActivity(intent)
    }
}
