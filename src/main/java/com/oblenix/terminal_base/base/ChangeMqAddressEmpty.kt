/*
 * No-op callback: invoking it does nothing and returns at once.
 */
package com.oblenix.terminal_base.base

object ChangeMqAddressEmpty : () -> Unit {
    override fun invoke() {
    }
}
