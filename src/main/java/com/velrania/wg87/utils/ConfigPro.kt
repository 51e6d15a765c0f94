/*
 * Reads one key from the bundled config.properties asset, loading the whole file again on every
 * call; a missing key gives null.
 */
package com.velrania.wg87.utils

import android.content.Context
import java.util.Properties

// 应用配置：assets/config.properties
object ConfigPro {
    private const val FILE = "config.properties"

    fun get_url(): String = "url"

    fun get(context: Context, name: String): Any? {
        val properties = Properties()
        context.assets.open(FILE).use { properties.load(it) }
        return properties.getProperty(name)
    }
}
