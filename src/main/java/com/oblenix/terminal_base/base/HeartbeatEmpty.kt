/*
 * No-op heartbeat callback: invoking it has no effect.
 */
package com.oblenix.terminal_base.base

object HeartbeatEmpty : () -> Unit {    //心跳的空回调
    override fun invoke() {
    }
}
