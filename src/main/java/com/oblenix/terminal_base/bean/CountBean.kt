package com.oblenix.terminal_base.bean

/**
 * The terminal summary shown on the fail view: bind state, id and the local counts.
 */
class CountBean {
    @JvmField var isBind: Int = 0
    @JvmField var mac: String = ""
    @JvmField var cardNum: String = "0"
    @JvmField var studentCount: String = "0"
    @JvmField var teacherCount: String = "0"
    @JvmField var parentCount: String = "0"
    @JvmField var recordUnUpload: Int = 0
}
