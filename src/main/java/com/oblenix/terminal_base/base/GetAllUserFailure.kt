/*
 * Failure callback for the all-users request: it logs the error and clears the isHandAllData flag
 * that GetAllUserTask.run sets.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.application.BaseApplication

import timber.log.Timber

object GetAllUserFailure : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Timber.e("获取所有用户信息失败 请求服务器失败")
        BaseApplication.isHandAllData = false
    }
}
