/*
 * Robolectric tests drive the app's update flow end to end. Each test points the
 * "shudu.update.base" system property at a StandInServer, launches MainActivity, and checks the
 * update dialog, the install-permission step, the APK download and the settings-screen check
 * through the Compose rule. AppUpdater.check is also called directly to pin down which manifests
 * it offers, and AppVersionManifest.parse is tested on its own for validation and apkUrl
 * resolution. The property is process-wide state, so serving overrides it per server and the
 * @After step writes back the value read when the test instance was built. Tests needing custom
 * manifests write version.json into a temporary folder that the server uses as its root.
 */
package com.brivivik.shudu.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivivik.shudu.MainActivity
import com.brivivik.shudu.StandInServer
import com.brivivik.shudu.waitFor
import com.brivivik.shudu.waitForText
import com.teltalia.update.AppVersionManifest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Captured once at construction, before any test overrides the property, so restore can put
     * the earlier value back.
     */
    private val closedPort = System.getProperty("shudu.update.base")
    /**
     * Default served content; the install test compares the downloaded APK with the file here byte
     * for byte.
     */
    private val served = File("stubs/update-server/shudu/android")

    @After fun restore() { System.setProperty("shudu.update.base", closedPort) }

    /**
     * The server is closed by use when block returns or throws, and the base property points at it
     * only from here on; a null root leaves the served content to StandInServer.
     */
    private fun <T> serving(root: File? = null, block: (StandInServer) -> T): T = StandInServer(root).use { server ->
        System.setProperty("shudu.update.base", server.base)
        block(server)
    }

    /**
     * Advancing the Compose main clock by 3000 ms lets timed startup UI pass before any assertion
     * runs.
     */
    private fun launchPastColdOpen(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.mainClock.advanceTimeBy(3_000) }

    @Test
    fun dialogShowsAndLaterIsRemembered() = serving {
        launchPastColdOpen().use {
            rule.waitForText("发现新版本 1.1")
            rule.onNodeWithText("新增夜间盘面的数对提示，修正了几处小问题。").assertExists()
            rule.onNodeWithText("稍后").performClick()
            rule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
        }
        // On the second launch check is run explicitly, then the test sleeps and waits for idle,
        // so a missing dialog shows the earlier 稍后 was remembered.
        launchPastColdOpen().use {
            runBlocking { AppUpdater(app).check() }
            Thread.sleep(500)
            rule.waitForIdle()
            rule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
        }
    }

    @Test
    fun installAsksPermissionThenDownloadsAndInstalls() = serving {
        launchPastColdOpen().use {
            rule.waitForText("立即更新")
            rule.onNodeWithText("立即更新").performClick()
            // Without install permission, the first tap shows this message and starts the
            // unknown-sources settings screen for this package.
            rule.onNodeWithText("请允许安装应用后再继续更新。").assertExists()
            val settings = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.brivivik.shudu", settings.dataString)

            // Once installs are allowed, the same tap must download the APK and start a VIEW
            // intent with a content URI and the APK MIME type.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText("立即更新").performClick()
            var install: Intent? = null
            // Polling is needed because the download runs asynchronously; each read of
            // nextStartedActivity takes the next intent off the queue.
            rule.waitFor { install = shadowOf(app).nextStartedActivity; install != null }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("content", install!!.data!!.scheme)
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // The download lands in cacheDir/updates, named by versionCode 3, and must equal the
            // served 1.1 APK.
            assertArrayEquals(File(served, "shudu-1.1.apk").readBytes(), File(app.cacheDir, "updates/shudu-3.apk").readBytes())
        }
    }

    @Test
    fun settingsCheckSaysUpToDateOrOffersForcedUpdate() {
        val root = folder.newFolder("site")
        // versionCode 2 matches the installed build shown below as 1.0（2）, so the check reports it
        // is up to date.
        File(root, "shudu/android").apply { mkdirs() }.resolve("version.json").writeText("""{"versionCode":2,"versionName":"1.0"}""")
        serving(root) {
            launchPastColdOpen().use {
                rule.onNodeWithText("知道了").performClick()
                rule.onNodeWithText("设置").performClick()
                rule.onNodeWithText("桐桐数独 1.0（2）").assertExists()
                rule.onNodeWithText("检查更新").performClick()
                rule.waitForText("已经是最新版本。")
                // A forced update found from settings: the dialog offers no 稍后.
                File(root, "shudu/android/version.json").writeText("""{"versionCode":3,"versionName":"1.1","forceUpdate":true}""")
                rule.onNodeWithText("检查更新").performClick()
                rule.waitForText("发现新版本 1.1")
                rule.onNodeWithText("稍后").assertDoesNotExist()
            }
        }
    }

    @Test
    fun checkOffersOnlyWhatIsNewerAndNotDismissed() {
        val root = folder.newFolder("site")
        val file = File(root, "shudu/android").apply { mkdirs() }.resolve("version.json")
        serving(root) {
            val updater = AppUpdater(app)
            // Rewrites the manifest, then runs check on the same updater and returns its offer or
            // null.
            fun check(json: String) = file.writeText(json).let { runBlocking { updater.check() } }
            // Versions 1 and 2 are not newer than the installed 2, so nothing is offered; 3 is.
            assertNull(check("""{"versionCode":1,"versionName":"0.9"}"""))
            assertNull(check("""{"versionCode":2,"versionName":"1.0"}"""))
            assertEquals(3, check("""{"versionCode":3,"versionName":"1.1"}""")?.versionCode)
            // dismiss(3) hides version 3, forceUpdate overrides that, a newer 4 is offered again,
            // and truncated JSON yields null rather than throwing.
            updater.dismiss(3)
            assertNull(check("""{"versionCode":3,"versionName":"1.1"}"""))
            assertNotNull(check("""{"versionCode":3,"versionName":"1.1","forceUpdate":true}"""))
            assertNotNull(check("""{"versionCode":4,"versionName":"1.2"}"""))
            assertNull(check("""{"versionCode":"""))
        }
        // The server is gone.
        assertNull(runBlocking { AppUpdater(app).check() })
    }

    @Test
    fun manifestRules() {
        val base = "http://127.0.0.1:1/shudu/android/"
        // A missing or zero versionCode throws IllegalArgumentException, while a blank versionName
        // throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { AppVersionManifest.parse("""{"versionName":"1"}""", base) }
        assertThrows(IllegalArgumentException::class.java) { AppVersionManifest.parse("""{"versionCode":0,"versionName":"1"}""", base) }
        assertThrows(IllegalStateException::class.java) { AppVersionManifest.parse("""{"versionCode":3,"versionName":" "}""", base) }
        // A leading-slash apkUrl resolves under the base path, giving ".../shudu/android/a.apk"; a
        // missing one defaults to app.apk, and an https URL is kept as is.
        assertEquals("http://127.0.0.1:1/shudu/android/a.apk", AppVersionManifest.parse("""{"versionCode":3,"versionName":"1","apkUrl":"/a.apk"}""", base).apkUrl)
        assertEquals("http://127.0.0.1:1/shudu/android/app.apk", AppVersionManifest.parse("""{"versionCode":3,"versionName":"1"}""", base).apkUrl)
        assertEquals("https://cdn.test/b.apk", AppVersionManifest.parse("""{"versionCode":3,"versionName":"1","apkUrl":"https://cdn.test/b.apk"}""", base).apkUrl)
        // An ftp apkUrl is rejected even when the base uses ftp too.
        assertThrows(IllegalArgumentException::class.java) {
            AppVersionManifest.parse("""{"versionCode":3,"versionName":"1","apkUrl":"ftp://x/b.apk"}""", "ftp://x")
        }
    }
}
