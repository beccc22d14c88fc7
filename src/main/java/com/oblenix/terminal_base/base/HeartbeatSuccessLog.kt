/*
 * Heartbeat success callback that only writes one log line through Timber.
 */
package com.oblenix.terminal_base.base

import timber.log.Timber

object HeartbeatSuccessLog : () -> Unit {
    override fun invoke() {
        Timber.e("MQ观察 - 心跳timer - 心跳服务器响应成功 ")
    }
}
