package com.oblenix.terminal_base.utils.otherUtil

/**
 * Top-level constant, shared by every file in this package.
 */
const val TAG = "TtsUtils"
