/*
 * Starts a full user sync: it raises BaseApplication.isHandAllData and, when the network is
 * available, posts the request to the configured data server with GetAllUserSuccess and
 * GetAllUserFailure as callbacks. Both callbacks and the offline branch reset the flag. The
 * success handler reads the optional taskBean to report task status.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.bean.TerminalConfig
import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.oblenix.terminal_base.utils.networkutils.NetworkUtil

import timber.log.Timber

//获取所有人员信息的任务
class GetAllUserTask(
        val service: BaseService,
        val config: TerminalConfig,
        val taskBean: TaskBean?) {

    fun run() {
        BaseApplication.isHandAllData = true

        if (NetworkUtil.isNetworkAvailable()) {
            FuelHelper.getAllUserByNew(config.data_server_url, getAllUserJson(), GetAllUserSuccess(this), GetAllUserFailure)
        } else {
            Timber.e("获取所有用户信息失败 没有网络")
            BaseApplication.isHandAllData = false
        }
    }
}
