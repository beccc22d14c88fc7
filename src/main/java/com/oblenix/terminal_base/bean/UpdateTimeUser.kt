package com.oblenix.terminal_base.bean

/**
 * One read of a group that shares an upTime; path is the photo the group's first read took.
 */
data class UpdateTimeUser(var path: String? = null)
