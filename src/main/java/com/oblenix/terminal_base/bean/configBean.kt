package com.oblenix.terminal_base.bean

/**
 * @param picRotate 相机拍照的角度
 * */
data class configBean(
    var isFace: Boolean = true,
    var isEight: Boolean = false,
    var isRestart: Boolean = true,
    var isDebug: Boolean = false,
    var isDebugHost: Boolean = false,
    var picRotate: Float = 90f

)
