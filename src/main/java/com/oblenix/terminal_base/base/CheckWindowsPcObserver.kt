/*
 * RxJava observer of a Long tick stream. On each tick with a reachable network, it asks the server
 * whether a PC is present for the given school. Its Disposable is stored on the service's
 * disposableCheckWinPc field, and CheckWindowsPcResult asks the service to stop the timer once a
 * PC is found.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.utils.networkutils.FuelHelper
import com.blankj.utilcode.util.NetworkUtils

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import timber.log.Timber

//定时检测是否存在pc设备
class CheckWindowsPcObserver(
        val service: BaseService,
        private val schoolId: String
) : Observer<Long> {

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
        service.disposableCheckWinPc = d
    }

    override fun onNext(t: Long) {
        // The ping blocks the emitting thread.
        if (!NetworkUtils.isAvailableByPing()) return       //如果没有网络判断直接不检测是否开启了pc
        Timber.e("开始检测是否存在pc设备")
        //如果有网络的时候  那么检测是否开启了pc
        FuelHelper.checkWinPc(schoolId, CheckWindowsPcResult(this))
    }

    /**
     * Errors are ignored, and under the Rx contract no further ticks arrive after onError, so
     * checking stops.
     */
    override fun onError(e: Throwable) {
    }
}
