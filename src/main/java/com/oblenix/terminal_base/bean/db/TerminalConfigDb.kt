/*
 * Holds one terminal's settings as a LitePal-persisted row: working hours, wait and heartbeat
 * timing, voice, binding state, upload, message-queue and data-server connection details,
 * pre-class prompt scopes, face recognition and card-reader serial ports. Every property except id
 * has a default, so a row can be built from an id alone and then saved through the LitePalSupport
 * base class. Because it is a data class, equals, hashCode and copy cover exactly the constructor
 * properties listed here.
 */
package com.oblenix.terminal_base.bean.db

import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import org.litepal.crud.LitePalSupport

/**
 * The work times are "HH:mm:ss" strings, and isBind is a code from -1 to 3 rather than a flag.
 * padType takes DataConstants.pad_type each time an instance is built without it, so every new row
 * gets that constant's current value. The left and right card readers default to serial ports 2
 * and 3, and the face preview is rotated 270 degrees to correct its display.
 */
data class TerminalConfigDb(var id:Long,
                            var workBeginTime:String ="07:00:00",//工作开始时间
                            var workEndTime:String="19:00:00",//工作结束时间
                            var waitTime:Int= 30,//默认等待时间
                            var HeartTimeSplit:Int = 10,//心跳时间
                            var soundType:Int=0,//默认声音-语音种类（0-女声 1-男声 2-童声）,
                            var soundSpeed: Float = 1.0f,
                            var volume:Int=80,//声音
                            var isBind:Int = 0,       //-1：未解绑，0：初始状态，1：已绑定,2:绑定班级，3：绑定指定老师
                            var school_id:String="",

                            var uploadUrl:String="http://mt.terminal-service.example/uploadTerminalFile",
                            var mq_server_url : String="agentmq.terminal-service.example",
                            var mq_port : String="5672",
                            var mq_userName : String="mq_user",
                            var mq_password :String="YOUR_MQ_PASSWORD",
                            var data_server_url : String="http://pc.terminal-service.example/",
                            var data_token :String="",
                            var runWeekDay : String = "",
                            var isArea : Boolean = false,

                            var isCheckFace:Boolean = false,  //是否人脸
                            var songType:Int=0,               //主题曲

                            var runByAll:String="",           //全部执行课前提示
                            var runByGrade:String="",         //班级执行课前提示
                            var runTeacherJson:String="",     //老师执行课前提示

                            var exactPercent:Int = 75,        //识别相似度,

                            var padName:String = "",       //屏幕名称
                            var padType: Int=DataConstants.pad_type,    //设备类型，(1:门禁终端,2:班级终端）
                            var terminalTypeCode :Int = 1,  //终端类型编码，1:班牌,2:班牌HD...
                            var terminalTypeName :String = "",//终端类型名称

                            //人脸采集模块
                            var faceTag:Int=1,// 人脸识别地址，0:班牌本地识别，1:本地+云端,
                            var picOration:Float = 270.0f,//人脸采集画面视频显示矫正旋转角度

                            //行政班刷卡模块
                            var faceOpenDirection:Int=1,//人脸摄像头打开方向，0左（后视镜方向），1右(自拍方向）
                            var leftCardSerialPort:Int=2,//左侧刷卡串口
                            var rightCardSerialPort:Int=3//右侧刷卡串口
                            ):LitePalSupport()
