/*
 * Lays out the pad as horizontal rows of TextViews inside a vertical LinearLayout. Each key's
 * listener keeps its own value and calls whatever CallBack is set at tap time, so the callback may
 * be set after construction, and taps before that do nothing.
 */
package com.oblenix.terminal_base.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Code pad of the engineering overlay: rows 1 2 3 / 4 5 6 / 7 8 9 / 0 删除, built in code.
 * A digit key reports through CallBack.number, the delete key through CallBack.delete.
 */
class NumberView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface CallBack {
        fun number(number: Int)
        fun delete()
    }

    private var callBack: CallBack? = null

    init {
        orientation = VERTICAL
        // DELETE is -1 so that it cannot clash with a digit; the last row has only two keys, each
        // half as wide.
        val rows = arrayOf(intArrayOf(1, 2, 3), intArrayOf(4, 5, 6), intArrayOf(7, 8, 9), intArrayOf(0, DELETE))
        for (keys in rows) {
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            for (key in keys) {
                val tv = TextView(context)
                tv.text = if (key == DELETE) "删除" else key.toString()
                tv.textSize = 24f
                tv.gravity = Gravity.CENTER
                tv.setTextColor(Color.WHITE)
                tv.setBackgroundColor(Color.parseColor("#FF455A64"))
                tv.isClickable = true
                tv.setOnClickListener {
                    if (key == DELETE) callBack?.delete() else callBack?.number(key)
                }
                // Width 0 with weight 1 splits each row evenly among its keys.
                val lp = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                // The margin is 2 dp in whole pixels, for example 3 at density 1.5, and the
                // vertical padding is four times that.
                val m = (2 * resources.displayMetrics.density).toInt()
                lp.setMargins(m, m, m, m)
                tv.setPadding(0, 4 * m, 0, 4 * m)
                row.addView(tv, lp)
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setCallBack(callBack: CallBack) {
        this.callBack = callBack
    }

    companion object {
        private const val DELETE = -1
    }
}
