/*
 * Serializable three-state setting whose title getter maps each case to a fixed Chinese display
 * label.
 */
package com.brivivik.shudu.game

import kotlinx.serialization.Serializable

@Serializable
enum class ScriptWatch {
    auto,
    on,
    off;

    val title: String
        get() = when (this) {
            auto -> "自动"
            on -> "开着"
            off -> "关上"
        }
}
