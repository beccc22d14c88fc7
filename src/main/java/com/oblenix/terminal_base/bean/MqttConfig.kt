/*
 * Holds MQTT connection settings; each field defaults to an empty string rather than null.
 */
package com.oblenix.terminal_base.bean

data class MqttConfig(
    var userName: String = "",
    var password: String = "",
    var url: String = "",
    var clientId: String = "",
    var topic: String = ""
)
