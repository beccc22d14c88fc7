package com.oblenix.terminal_base.event

/** Engineering mode: a swipe repeated a stored one. */
class GcCopyEvent
