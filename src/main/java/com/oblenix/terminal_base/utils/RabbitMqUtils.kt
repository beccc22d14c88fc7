/*
 * Publishes text messages to durable RabbitMQ queues and polls this device's own queue, with both
 * paths sharing one lazily built ConnectionFactory and Connection. The host and credentials are
 * read from PrefsHelper config when the object is first loaded. closeConnection reloads them and
 * drops the factory and connection, so the next publish or poll reconnects with the new values.
 * While isClosing is set, publishing and polling return at once. Each publish opens its own
 * confirm-mode channel, and the confirm callbacks or the error path close it and clear the
 * attendance-upload flag for the attendance queue.
 */
package com.oblenix.terminal_base.utils

import android.text.TextUtils

import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.utils.apputils.AppUtils
import com.oblenix.terminal_base.utils.dataConstants.DataConstants
import com.oblenix.terminal_base.utils.kotlin_coroutines.CoroutinesUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import com.rabbitmq.client.Channel
import com.rabbitmq.client.ConfirmListener
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.MessageProperties

import timber.log.Timber

object RabbitMqUtils {
    /**
     * Null until the first publish or poll, and reset to null by closeConnection so that
     * setupConnectionFactory rebuilds it.
     */
    private var factory: ConnectionFactory? = null
    var connection: Connection? = null
    var isClosing = false
    var isNeedCreateQueue = 0 // 是否需要创建队列
    /**
     * These three are read once when the object is initialised, and only closeConnection refreshes
     * them.
     */
    private var userName = PrefsHelper.config.mq_userName
    private var passWord = PrefsHelper.config.mq_password
    var hostName = PrefsHelper.config.mq_server_url


    // 设置mq的连接参数
    fun setupConnectionFactory() {
        // Port and virtual host stay at the client library defaults.
        factory = ConnectionFactory()
        factory!!.host = hostName
        factory!!.username = userName
        factory!!.password = passWord
    }

    // 断开连接
    fun closeConnection() {
        try {
            // Set first so that basicPublish and basicConsume return early while the old
            // connection is torn down.
            isClosing = true
            isNeedCreateQueue = 1
            // A connection the broker or the network already closed throws here; the reset below
            // still has to run, or the new host and credentials are never used.
            try {
                connection?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            connection = null
            factory = null
            isClosing = false
            userName = PrefsHelper.config.mq_userName
            passWord = PrefsHelper.config.mq_password
            hostName = PrefsHelper.config.mq_server_url
            Timber.e("MQ观察 - 重新连接mq地址$hostName")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Clears the flag even if a step above throws.
            isClosing = false
        }
    }

    // 考勤上传特殊处理
    fun isFinishAtt(queue:String) {
        // Only the attendance queue's result clears BaseApplication.isSendAttention; other queues
        // leave it alone.
        if (!TextUtils.isEmpty(queue) && queue == DataConstants.MQ_Attendance_Queue) {
            Timber.e("打卡流程上传排查 - 没有在上传了 - $queue")
            BaseApplication.isSendAttention = false
        }
    }

    // The confirm callbacks run on the connection's own thread, and close waits (up to 10 s) for a
    // reply only that thread reads: the channel is closed from another one. Also closes the channel
    // of a failed publish or poll (a channel already closed is ignored).
    private fun closeOffConnectionThread(channel: Channel?) {
        channel?.let { c -> CoroutinesUtils.ioThread { try { c.close() } catch (e: Exception) { } } }
    }

    // 发送mq消息到服务器
    fun basicPublish(queue: String, msg: String, success: () -> Unit) {
        var channel: Channel? = null
        try {
            if (isClosing) {   // 正在关闭连接时不执行任何操作
                return
            }
            if (factory == null) setupConnectionFactory()
            val url = factory!!.host
            Timber.e("MQ观察 - 发消息哟 - 名称:${queue} host==$url port==${factory!!.port}")
            // A closed connection is aborted rather than closed, because abort does not throw on
            // an already broken connection, and a fresh one is then opened.
            if (connection == null || !connection!!.isOpen) {
                if (connection != null) {
                    connection?.abort()
                }
                connection = factory!!.newConnection()
            }
            Timber.e("MQ观察 - 发消息哟 发送什么:$msg")
            channel = connection?.createChannel()
            // Confirm mode makes the broker ack or nack each publish, which drives the listener
            // below.
            channel?.confirmSelect()

            // The queue is durable, non-exclusive and not auto-deleted. Redeclaring it with other
            // arguments fails the channel and ends in the catch.
            channel?.queueDeclare(queue, true, false, false, null)

            // Registered before publishing: an ack that arrives first would otherwise be lost.
            channel?.addConfirmListener(object : ConfirmListener {
                override fun handleAck(deliveryTag: Long, multiple: Boolean) {
                    Timber.e("MQ观察 - 发消息回调 $queue 收到消息成功了")
                    success()
                    try {
                        closeOffConnectionThread(channel)
                    } catch (e: Exception) {
                    }
                    isFinishAtt(queue)
                    // Clears the captured local so a later callback on this channel does not close
                    // it again.
                    channel = null
                }

                // 消息没收到，进行异常处理
                override fun handleNack(deliveryTag: Long, multiple: Boolean) {
                    Timber.e("MQ观察 - 发消息回调 $queue 收到消息失败了")
                    try {
                        closeOffConnectionThread(channel)
                    } catch (e: Exception) {
                    }
                    isFinishAtt(queue)
                    channel = null
                }
            })
            // The default exchange routes by queue name, and the persistent properties let the
            // message survive a broker restart.
            channel?.basicPublish("", queue, MessageProperties.PERSISTENT_TEXT_PLAIN, msg.toByteArray())
        } catch (e: Exception) {
            Timber.e("MQ观察 -$queue  mq发消息报错啦" + e.message)
            // On any failure success is not called, the channel is closed and the attendance flag
            // is still cleared.
            closeOffConnectionThread(channel)
            channel = null
            isFinishAtt(queue)
            e.printStackTrace()
        }
    }

    // 拉取本设备队列中的消息
    fun basicConsume(success: (msgList: ArrayList<String>) -> Unit) {
        Timber.e("MQ观察 - 收消息 开始 ==")
        var channel: Channel? = null
        try {
            if (isClosing) {   // 正在关闭连接时不执行任何操作
                return
            }
            if (factory == null) setupConnectionFactory()
            Timber.e("MQ观察 - 收消息 --- isOpen = :" + connection?.isOpen)
            if (connection == null || !connection!!.isOpen) {
                if (connection != null) {
                    connection?.abort()
                }
                connection = factory!!.newConnection()
            }

            channel = connection?.createChannel()

            // The device's CPU serial is used as its queue name.
            val deviceCode = AppUtils.getCPUSerial()
            val msgList = arrayListOf<String>()
            var now = System.currentTimeMillis()
                //从队列中最多取出10条消息
            for (i in 1..10) {
                // With autoAck true, each message leaves the queue as soon as it is fetched,
                // before success runs.
                val response = channel?.basicGet(deviceCode, true)
                if (response == null) {
                    break
                } else {
                    // An empty body ends the loop, and that message, already acknowledged, is not
                    // added.
                    if (String(response.body).isEmpty()) {
                        break
                    } else {
                        msgList.add(String(response.body))
                    }
                }
            }
            Timber.e("MQ观察 - 收消息 --- 花费时间 ${System.currentTimeMillis() - now} 毫秒")
            Timber.e("MQ观察 - 收消息  == 任务数量是" + msgList.size)
            if (msgList.size > 0) {
                success(msgList)
            }
            // Blocks the calling thread for one second before closing the channel on that thread.
            Thread.sleep(1000)
            channel?.close()

        } catch (e: Exception) {
            Timber.e("MQ观察 - 收消息 - mq报错了 " + e.message)
            closeOffConnectionThread(channel)
        }
    }
}
