/*
 * Holds the studio's contact and privacy-policy details as compile-time string constants.
 */
package com.brivivik.shudu.ui

object HouseLegal {
    const val company = "示例工作室"
    const val wechat = "studio_wechat"
    const val privacyURL = "https://studio.example/shudu/privacy.html"
    const val email = "app@studio.example"
}
