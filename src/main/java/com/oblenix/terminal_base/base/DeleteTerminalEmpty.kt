/*
 * No-op callback: invoking it does nothing and returns at once.
 */
package com.oblenix.terminal_base.base

object DeleteTerminalEmpty : () -> Unit {
    override fun invoke() {
    }
}
