package com.oblenix.terminal_base.base

/**
 * Does nothing; fills a slot that needs a () -> Unit callback.
 */
object ChangeMqAdressEmpty : () -> Unit {
    override fun invoke() {
    }
}
