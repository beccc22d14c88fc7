/*
 * Immutable holder of temporary storage credentials; each field defaults to an empty string.
 */
package com.oblenix.terminal_base.bean

data class OssBeans (
    val accessKeyId: String="",
    val accessKeySecret: String="",
    val bucketName: String = "",
    val endpoint: String = "",
    val expiration: String = "",
    val requestId: String = "",
    val securityToken: String = ""
)
