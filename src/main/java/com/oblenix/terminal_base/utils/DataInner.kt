/*
 * Holds two shared, mutable String-keyed maps, of CardUser and User values, exposed as static
 * fields for Java callers.
 */
package com.oblenix.terminal_base.utils

import com.oblenix.terminal_base.bean.CardUser
import com.oblenix.terminal_base.bean.User

object DataInner {
    /**
     * 卡号对应的用户信息
     */
    @JvmField
    var allCards: MutableMap<String, CardUser> = mutableMapOf()

    /**
     * 全部人员
     */
    @JvmField
    var allUsersByCards: MutableMap<String,User> = mutableMapOf()
}
