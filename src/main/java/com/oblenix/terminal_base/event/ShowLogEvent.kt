package com.oblenix.terminal_base.event

/** A log line for the screen. */
class ShowLogEvent(val msg: String)
