package com.oblenix.terminal_base.event

/** A message for MqttService; null or empty means connect. */
class MqttEvent(val msg: String?)
