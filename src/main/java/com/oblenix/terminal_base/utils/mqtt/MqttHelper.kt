/*
 * Keeps one process-wide Paho MQTT client, connects it with the settings in
 * PrefsHelper.mqttConfig, and sends JSON strings to one topic per display id in
 * PrefsHelper.windowsList. init replaces and connects the client. On every connect or automatic
 * reconnect the callback subscribes to the configured topic again, and when the connection is lost
 * it unsubscribes. checkConnect polls the client and calls init only when there is no live
 * connection and at least one display is listed. publish is an EventBus subscriber, so strings
 * reach it only while the object is registered, and onDestroy closes the client.
 */
package com.oblenix.terminal_base.utils.mqtt

import com.oblenix.terminal_base.utils.logger.AliLog
import com.oblenix.terminal_base.utils.prefs.PrefsHelper

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

object MqttHelper {
    /**
     * Null until init first runs; every other member reaches it through a null-safe call, so
     * before init they do nothing rather than fail.
     */
    private var client: MqttClient? = null

    private val callbackExtended = object : MqttCallbackExtended {
        override fun connectionLost(cause: Throwable) {
            Timber.e("hxg===" + "mqtt已断开connectComplete")
            cause.printStackTrace()
            // The lost client can't unsubscribe; the library's automatic reconnect runs after this
            // callback, so the failure must not escape it.
            try {
                unSubscribe()
            } catch (e: MqttException) {
                Timber.e("hxg===" + "mqtt取消订阅失败了 结果是:${e.localizedMessage}")
            }
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            Timber.e("hxg===" + "mqtt发送消息收到了")
        }

        override fun deliveryComplete(token: IMqttDeliveryToken) {
            Timber.e("hxg===" + "mqtt接收到已经发布的 QoS 1 或 QoS 2 消息的传递令牌")
        }

        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            Timber.e("hxg===" + "mqtt已连接")
            // The session is clean, so the broker keeps no subscriptions across a reconnect;
            // subscribing on every connect, reconnects included, restores the topic.
            subscribe()
        }
    }

    fun onDestroy() {
        client?.disconnectAndClose()
    }

    fun checkConnect() {
        val isConnected = client?.isConnected
        val size = PrefsHelper.windowsList.size
        // Null and false both count as offline. For example, no client and 2 ids in windowsList
        // lead to init, while a connected client or an empty windowsList leaves things as they
        // are.
        if ((isConnected == null || isConnected == false) && size > 0) {
            Timber.e("hxg===" + "开始初始化mqtt来自timer")
            init()
        }
    }

    fun init() {
        Timber.e("hxg===" + "开始初始化mqtt")
        val mqttConfig = PrefsHelper.mqttConfig
        val persistence = MemoryPersistence()
        try {
            // The client it replaces is closed, so it stops reconnecting with the same id.
            client?.disconnectAndClose()
            // Each client gets its own MemoryPersistence, so QoS 1 messages that the old client
            // had not finished are not carried over.
            client = MqttClient(mqttConfig.url, mqttConfig.clientId, persistence)
            client?.setCallback(callbackExtended)
            val connectOptions = MqttConnectOptions()
            connectOptions.isCleanSession = true
            connectOptions.userName = mqttConfig.userName
            connectOptions.password = mqttConfig.password.toCharArray()
            connectOptions.isAutomaticReconnect = true
            connectOptions.connectionTimeout = 30
            connectOptions.keepAliveInterval = 20
            // Blocks until connected or until the 30-second timeout passes. Automatic reconnect
            // only takes over once this first connect has succeeded, so a failure leaves an
            // unconnected client, which a later checkConnect can replace.
            client?.connect(connectOptions)
        } catch (e: MqttException) {
            Timber.e("hxg===" + "mqtt连接失败了 结果是:${e.localizedMessage}")
            AliLog.sendErrorLog("mqtt连接失败了 结果是:${e}")
        }
    }

    fun subscribe() {
        try {
            val mqttConfig = PrefsHelper.mqttConfig
            // The guard lets this run at any time; with no live connection it does nothing instead
            // of throwing.
            if (client?.isConnected == true) {
                Timber.e("hxg===" + "mqtt订阅消息 结果是:${mqttConfig.topic}")
                client?.subscribe(mqttConfig.topic, 1 /*QoS1*/)
            }
        } catch (e: MqttException) {
            AliLog.sendErrorLog("mqtt订阅失败了 结果是:${e}")
        }
    }

    fun unSubscribe() {
        val mqttConfig = PrefsHelper.mqttConfig
        // An MqttException is not caught here and goes to the caller, which connectionLost relies
        // on.
        client?.unsubscribe(mqttConfig.topic)
    }

    /**
     * With sticky = true, a String posted with postSticky before registration is still delivered
     * when the object registers. BACKGROUND mode keeps the blocking publish calls off the main
     * thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    fun publish(jsonMsg: String) {
        Timber.e("hxg===" + "mqtt开始发送消息")
        val mqttConfig = PrefsHelper.mqttConfig
        PrefsHelper.windowsList.forEach { displayId ->
            Timber.e("hxg===" + "mqtt开始发送消息${displayId} ${jsonMsg}")
            val message = MqttMessage()
            message.qos = 1 /*QoS1*/
            message.payload = jsonMsg.toByteArray()
            // A display the message can't reach now doesn't keep it from the others.
            try {
                // For example, topic "t" and display id 7 give "t/p2p/7"; every display gets its
                // own copy of the same payload.
                client?.publish("${mqttConfig.topic}/p2p/$displayId", message)
            } catch (e: MqttException) {
                Timber.e("hxg===" + "mqtt发送消息失败了 ${displayId} 结果是:${e.localizedMessage}")
            }
        }
    }

}

/**
 * Disconnects a connected client and closes it, which also ends its automatic reconnect; a client
 * that is not connected is only closed. A failure is logged.
 */
internal fun MqttClient.disconnectAndClose() {
    try {
        if (isConnected) disconnect()
        close()
    } catch (e: MqttException) {
        Timber.e("hxg===" + "mqtt关闭失败了 结果是:${e.localizedMessage}")
    }
}
