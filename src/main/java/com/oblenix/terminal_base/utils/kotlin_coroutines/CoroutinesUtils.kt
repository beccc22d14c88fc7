/*
 * Runs suspend blocks as fire-and-forget coroutines on a chosen dispatcher, in GlobalScope, or on
 * a fresh thread; no Job is returned, so callers cannot cancel or await the work.
 */
package com.oblenix.terminal_base.utils.kotlin_coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

object CoroutinesUtils {

    fun mainThread(doSomeThing: suspend () -> Unit) {
        // Each call builds a new parentless scope, so the block outlives whatever started it.
        CoroutineScope(Dispatchers.Main).launch {
            doSomeThing()
        }
    }

    fun ioThread(doSomeThing: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            doSomeThing()
        }
    }

    fun default(doSomeThing: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            doSomeThing()
        }
    }

    fun launch(doSomeThing: suspend () -> Unit) {
        GlobalScope.launch {
            doSomeThing()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun newSingleThread(name: String, doSomeThing: suspend () -> Unit) {
        // Each call makes a new named thread, closed when the work is done.
        val context = newSingleThreadContext(name)
        GlobalScope.launch(context) {
            // The completion handler fires on success, failure or cancellation, so the thread is
            // closed in every case.
            doSomeThing()
        }.invokeOnCompletion { context.close() }
    }

    fun delayNowThread(delay: Long, doSomeThing: suspend () -> Unit) {
        // This resolves to the object's own launch, so after the pause the block runs in
        // GlobalScope on Dispatchers.Default.
        launch {
            delay(delay)
            doSomeThing()
        }
    }
}
