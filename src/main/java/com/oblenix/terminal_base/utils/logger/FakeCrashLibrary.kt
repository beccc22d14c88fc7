/*
 * Static-only holder whose log, logWarning and logError calls accept their arguments and do
 * nothing with them.
 */
package com.oblenix.terminal_base.utils.logger

/**
 * 一个假的日志类，忽略
 */
internal class FakeCrashLibrary private constructor() {
    /**
     * Fails any instantiation, even through reflection, so only the companion functions are used.
     */
    init {
        throw AssertionError("No instances.")
    }

    companion object {
        fun log(priority: Int, tag: String?, message: String) {

        }

        fun logWarning(t: Throwable) {

        }


        fun logError(t: Throwable) {

        }
    }
}
