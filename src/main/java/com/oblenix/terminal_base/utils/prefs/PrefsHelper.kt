package com.oblenix.terminal_base.utils.prefs

import android.content.Context
import android.content.SharedPreferences
import com.oblenix.terminal_base.application.BaseApplication
import com.oblenix.terminal_base.bean.MqttConfig
import com.oblenix.terminal_base.bean.OssBeans
import com.oblenix.terminal_base.bean.TaskBean
import com.oblenix.terminal_base.bean.TerminalConfig
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The terminal's settings, each stored as JSON in one SharedPreferences file; a value never stored
 * reads as its default.
 */
object PrefsHelper {
    /** Looked up on each access, so the values follow the running Application. */
    private fun prefs(): SharedPreferences =
        BaseApplication.context.getSharedPreferences("terminal_prefs", Context.MODE_PRIVATE)

    private inline fun <reified T> stored(crossinline defaultValue: () -> T) = object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T =
            prefs().gson(defaultValue()).getValue(thisRef, property)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
            prefs().gson(defaultValue()).setValue(thisRef, property, value)
    }

    var config: TerminalConfig by stored { TerminalConfig() }

    /** The device id AppUtils.getCPUSerial worked out; empty until then. */
    var mac: String by stored { "" }

    /** Whether a PC reader is on (check-pc). */
    var openPcRead: Boolean by stored { false }

    var verName: String by stored { "" }

    /** The app update task being carried out. */
    var updateBean: TaskBean by stored { TaskBean() }

    /** The OSS STS credentials last fetched. */
    var ossBean: OssBeans by stored { OssBeans() }

    var mqttConfig: MqttConfig by stored { MqttConfig() }

    val windowsList: List<String>
        get() = prefs().gsonList<String>().getValue(this, ::windowsList)
}
