package com.oblenix.terminal_base.event

/** Engineering mode progress: the run is finished, or has reached nowCount. */
class GcTestEvent(private val finish: Boolean, private val nowCount: Int) {
    fun isFinish() = finish
    fun getNowCount() = nowCount
}
