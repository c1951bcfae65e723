/*
 * Turns the server's JSON version manifest into an AppVersionInfo and decides whether to offer it.
 * parse validates fields, resolve makes the package path absolute against a base, and shouldPrompt
 * compares version codes.
 */
package com.teltalia.update

import org.json.JSONException
import org.json.JSONObject

/**
 * 服务器安卓安装包清单与版本比较规则。
 */
object AppVersionManifest {
    @Throws(JSONException::class)
    fun parse(json: String, base: String): AppVersionInfo {
        val o = JSONObject(json)
        // optInt yields 0 when the key is missing or not numeric, so those cases fail the same way
        // as a non-positive code.
        val versionCode = o.optInt("versionCode").takeIf { it > 0 }
            ?: throw IllegalArgumentException("版本号无效")
        val versionName = o.optString("versionName").ifBlank { error("缺少版本名") }
        val apkUrl = resolve(
            base = base,
            apkUrl = o.optString("apkUrl", "app.apk"),
        )
        require(apkUrl.startsWith("https://") || apkUrl.startsWith("http://")) { "安装包地址无效" }
        return AppVersionInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            forceUpdate = o.optBoolean("forceUpdate"),
            releaseNotes = o.optString("releaseNotes"),
        )
    }

    fun resolve(base: String, apkUrl: String): String =
        if (apkUrl.startsWith("https://") || apkUrl.startsWith("http://")) {
            apkUrl
        } else {
            "${base.trimEnd('/')}${if (apkUrl.startsWith("/")) apkUrl else "/$apkUrl"}"
        }

    /** 是否应提示更新。 */
    fun shouldPrompt(
        remote: Int,
        local: Int,
        force: Boolean,
        dismissed: Int,
    ): Boolean =
        remote > local &&
            (force || remote != dismissed)
}
