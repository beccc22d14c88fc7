/*
 * Keeps the state in one field, and show() redraws the text and background from it. Taps go
 * through performClick, which flips the state and then tells the listener; setToggleButtonState
 * redraws without telling it. A new view starts as Close.
 */
package com.oblenix.terminal_base.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * Two-state switch: Open shows "开" on green, Close shows "关" on grey. A tap flips the state and
 * tells the listener; setToggleButtonState only sets it.
 */
class ToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    enum class ToggleButtonState { Open, Close }

    interface OnToggleStateChangeListener {
        fun onStateChange(state: ToggleButtonState)
    }

    private var state = ToggleButtonState.Close
    private var listener: OnToggleStateChangeListener? = null

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        isClickable = true
        show()
    }

    fun setToggleButtonState(state: ToggleButtonState) {
        this.state = state
        show()
    }

    fun setOnToggleStateChangeListener(listener: OnToggleStateChangeListener) {
        this.listener = listener
    }

    /**
     * Because the flip happens in performClick, a click listener set by a caller still runs
     * through super, after the state has changed and the listener has been told.
     */
    override fun performClick(): Boolean {
        state = if (state == ToggleButtonState.Open) ToggleButtonState.Close else ToggleButtonState.Open
        show()
        listener?.onStateChange(state)
        return super.performClick()
    }

    private fun show() {
        if (state == ToggleButtonState.Open) {
            text = "开"
            setBackgroundColor(Color.parseColor("#FF43A047"))
        } else {
            text = "关"
            setBackgroundColor(Color.parseColor("#FF9E9E9E"))
        }
    }
}
