/*
 * Holds a parentId and userId pair as a plain data class, not a LitePal model.
 */
package com.oblenix.terminal_base.bean

data class DeleteParentBean(
    var parentId: String,
    var userId: String
)
