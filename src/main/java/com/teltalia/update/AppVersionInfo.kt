package com.teltalia.update

/** 服务器版本清单解析结果。 */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val forceUpdate: Boolean = false,
    val releaseNotes: String = "",
)
