/*
 * Holds one terminal's settings as a mutable data class in which every property has a default, so
 * it can be built with no arguments and changed afterwards; work times are "HH:mm:ss" text, and
 * flags such as isBind are Int values starting at 0.
 */
package com.oblenix.terminal_base.bean

import com.oblenix.terminal_base.utils.dataConstants.DataConstants

/**
 * padType's default is read from DataConstants.pad_type whenever an instance is built without that
 * argument.
 */
data class TerminalConfig(
    var workBeginTime: String = "07:00:00",
    var workEndTime: String = "19:00:00",
    var waitTime: Int = 30,
    var HeartTimeSplit: Int = 10,
    var soundType: Int = 0,
    var soundSpeed: Float = 1.0f,
    var volume: Int = 80,
    var isBind: Int = 0,
    var school_id: String = "",
    var uploadUrl: String = "http://mt.terminal.example/uploadTerminalFile",
    var mq_server_url: String = "agentmq.terminal.example",
    var mq_userName: String = "MQ_USERNAME",
    var mq_password: String = "MQ_PASSWORD",
    var data_server_url: String = "",
    var data_token: String = "",
    var runWeekDay: String = "",
    var isArea: Int = 0,
    var isCheckFace: Int = 0,
    var songType: Int = 0,
    var runByAll: String = "",
    var runByGrade: String = "",
    var runTeacherJson: String = "",
    var exactPercent: Int = 85,
    var padName: String = "",
    var padType: Int = DataConstants.pad_type,
    var terminalTypeCode: Int = 1,
    var terminalTypeName: String = "",
    var faceTag: Int = 1,
    var picOration: Float = 270f,
    var faceOpenDirection: Int = 1,
    var leftCardSerialPort: Int = 2,
    var rightCardSerialPort: Int = 3
)
