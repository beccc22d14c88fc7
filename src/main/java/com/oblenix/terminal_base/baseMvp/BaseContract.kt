/*
 * Declares the view and presenter pair for the card screen: the view shows a failure with type and
 * card number or a student or teacher user, updates time and shows ads, text or standby, and the
 * presenter starts tasks and is destroyed.
 */
package com.oblenix.terminal_base.baseMvp

import com.oblenix.terminal_base.bean.AdsBean
import com.oblenix.terminal_base.bean.User

interface BaseContract {
    interface View : IBaseView {
        /**
         * 刷卡查询状态
         * @param type
         * @param cardNum
         */
        fun showFailView(type: Int, cardNum: String)

        fun showStudentView(user: User)

        fun showTeacherView(user: User)


        fun updateTime()

        /**
         * Ads reach the view either as a list of AdsBean records or as a single file name or text
         * content.
         */
        fun showWebAds(data: List<AdsBean>)
        fun showStandAds(fileName: String)
        fun showStandText(content: String)
        fun hideAllView()
        fun showStandView()


    }

    interface Presenter {

        fun initTimeTask()
        fun initCard()
        fun showStandAds()
        fun startStand()
        fun destroy()
    }
}
