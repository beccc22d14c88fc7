/*
 * Runs an MQTT connection inside an Android Service that owns its own client, check timer and
 * EventBus registration for as long as it lives. onCreate registers for MqttEvent and starts a
 * timer that fires every 10 seconds. An event with no message text starts init, and any event with
 * a message is published to every display topic. The timer only rebuilds a client that already
 * exists and has dropped. init is synchronized because the event thread and the timer can both
 * reach it, and onDestroy undoes each of these steps.
 */
package com.oblenix.terminal_base.utils.mqtt

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.oblenix.terminal_base.event.MqttEvent
import com.oblenix.terminal_base.utils.logger.AliLog
import com.oblenix.terminal_base.utils.prefs.PrefsHelper

import java.util.Timer

import kotlin.concurrent.timer

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class MqttService : Service() {
    companion object {
        private val TAG: String = MqttService::class.java.simpleName
    }

    private var timer: Timer? = null
    /**
     * Belongs to this service alone, apart from MqttHelper's client, and stays null until the
     * first init.
     */
    private var client: MqttClient? = null
    private val callbackExtended = object : MqttCallbackExtended {
        // Here the lost connection is only logged; the subscription comes back through
        // connectComplete after an automatic reconnect.
        override fun connectionLost(cause: Throwable) {
            Timber.e("hxg===" + "mqtt已断开connectComplete")
            cause.printStackTrace()
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            Timber.e("hxg===" + "mqtt发送消息收到了")
        }

        override fun deliveryComplete(token: IMqttDeliveryToken) {
            Timber.e("hxg===" + "mqtt接收到已经发布的 QoS 1 或 QoS 2 消息的传递令牌")
        }

        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            Timber.e("hxg===" + "mqtt已连接")
            // A clean session drops subscriptions, so every connect and every reconnect subscribes
            // again.
            subscribe()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.e("hxg===" + "启动mqtt服务成功")
        // EventBus rejects registering the same subscriber twice, so any earlier registration is
        // dropped first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        EventBus.getDefault().register(this)
        // Starts only the periodic check; the first connection comes from an MqttEvent through
        // initMqtt.
        checkConnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled first so it cannot rebuild a client while the service is being
        // torn down.
        timer?.cancel()
        EventBus.getDefault().unregister(this)
        client?.disconnectAndClose()
        // 停止service
        stopSelf()
    }

    /**
     * Every MqttEvent reaches both this method and publish, and only a null or empty msg starts a
     * connection. ASYNC runs the blocking connect on a pool thread, never on the thread that
     * posted the event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    fun initMqtt(event: MqttEvent) {
        if (event.msg.isNullOrEmpty()) {
            Timber.e("hxg===" + "开始初始化mqtt来自event")
            init()
        }
    }

    fun checkConnect() {
        timer =
            timer("check-mqtt-connect-timer", false, 10000, 10000) {
                // While client is null this block is skipped, so the timer only rebuilds a client
                // that init created and that has since dropped. For example, after a failed
                // connect the next tick, 10 s later, calls init again.
                client?.let { mqtt ->
                    val isConnected = mqtt.isConnected
                    Timber.e("hxg===" + "检测mqtt是否在线${isConnected}")
                    if (!isConnected) {
                        Timber.e("hxg===" + "开始初始化mqtt来自timer")
                        init()
                    }
                }
            }//延迟10秒后开始检测，之后每10秒检测一次
    }

    @Synchronized // the event thread and the timer both call it
    private fun init() {
        Timber.e("hxg===" + "开始初始化mqtt")
        val mqttConfig = PrefsHelper.mqttConfig
        val persistence = MemoryPersistence()
        try {
            // Each call builds a new client and replaces the field, closing the old one so it stops
            // reconnecting. The in-memory persistence keeps in-flight QoS 1 state only for this client.
            client?.disconnectAndClose()
            client = MqttClient(mqttConfig.url, mqttConfig.clientId, persistence)
            client?.setCallback(callbackExtended)
            val connectOptions = MqttConnectOptions()
            connectOptions.isCleanSession = true
            connectOptions.userName = mqttConfig.userName
            connectOptions.password = mqttConfig.password.toCharArray()
            connectOptions.isAutomaticReconnect = true
            connectOptions.connectionTimeout = 30
            connectOptions.keepAliveInterval = 20
            // Blocks this synchronized call until connected or until 30 seconds pass, so the timer
            // and the event thread wait for each other here.
            client?.connect(connectOptions)
        } catch (e: MqttException) {
            Timber.e("hxg===" + "mqtt连接失败了 结果是:${e.localizedMessage}")
            AliLog.sendErrorLog("mqtt连接失败了 结果是:${e.localizedMessage}")
        }
    }

    fun subscribe() {
        try {
            // There is no isConnected check, so subscribing without a connection throws, and the
            // error is only sent through AliLog.sendErrorLog.
            val mqttConfig = PrefsHelper.mqttConfig
            Timber.e("hxg===" + "mqtt订阅消息 结果是:${mqttConfig.topic}")
            client?.subscribe(mqttConfig.topic, 1 /*QoS1*/)
        } catch (e: MqttException) {
            AliLog.sendErrorLog("mqtt订阅失败了 结果是:${e.message}")
        }
    }

    @Throws(MqttException::class)
    fun unSubscribe() {
        val mqttConfig = PrefsHelper.mqttConfig
        // Does nothing before init; an MqttException goes to the caller, as @Throws declares.
        client?.unsubscribe(mqttConfig.topic)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    @Throws(MqttException::class)
    fun publish(mqttEvent: MqttEvent) {
        Timber.e("hxg===" + "mqtt开始发送消息")
        val mqttConfig = PrefsHelper.mqttConfig
        PrefsHelper.windowsList.forEach { displayId ->
            mqttEvent.msg?.let {
                Timber.e("hxg===" + "mqtt开始发送消息${displayId} ${it}")
                val message = MqttMessage()
                message.qos = 1 /*QoS1*/
                message.payload = it.toByteArray()
                client?.publish("${mqttConfig.topic}/p2p/$displayId", message)
            }
        }
    }

}
