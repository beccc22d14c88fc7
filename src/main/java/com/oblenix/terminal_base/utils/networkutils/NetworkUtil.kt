package com.oblenix.terminal_base.utils.networkutils

import android.content.Context
import android.net.ConnectivityManager
import com.oblenix.terminal_base.application.BaseApplication

object NetworkUtil {

    /**
     * True when the system reports an active network that is connected.
     */
    fun isNetworkAvailable(): Boolean {
        val manager = BaseApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }
}
