/*
 * Timber tree that drops VERBOSE and DEBUG logs and forwards every other message to
 * FakeCrashLibrary, also passing along an attached throwable when the priority is ERROR or WARN.
 */
package com.oblenix.terminal_base.utils.logger

import android.util.Log
import timber.log.Timber

/**
 * 忽略 VERBOSE、DEBUG 级别的日志，其余交给 FakeCrashLibrary
 */
class CrashReportingTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return
        }

        FakeCrashLibrary.log(priority, tag, message)

        // A throwable logged at INFO or ASSERT is dropped once its message has been forwarded.
        if (t != null) {
            if (priority == Log.ERROR) {
                FakeCrashLibrary.logError(t)
            } else if (priority == Log.WARN) {
                FakeCrashLibrary.logWarning(t)
            }
        }
    }
}
