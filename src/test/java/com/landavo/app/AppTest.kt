/*
 * Runs MainActivity under Robolectric on Host's fake phone and fixed StatFs figures, then checks
 * the home screen's storage card, the settings round trip and the all-files access banner. The
 * banner tests follow its whole path: the click launches a settings intent, the test records the
 * grant in Host and hands back a result, and the banner must then be gone. One test makes
 * unresolvable intents fail, so the app has to fall back to another settings action.
 */
package com.landavo.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The start, the settings screen and all-files access, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Internal storage a quarter used; the shared volume twice its size and empty. */
    private val disks = object : ExternalResource() {
        override fun before() {
            // registerStats takes total, free and available blocks: 100 total with 75 free leaves
            // 25 used, which the ring shows as 25%.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 75, 75)
            // 200 total blocks, all free, make the shared volume twice the size of internal
            // storage and empty.
            ShadowStatFs.registerStats(host.storageDir, 200, 200, 200)
        }
    }

    /**
     * RuleChain runs the outer rule first: Host prepares the phone, then the disk figures are set,
     * and only then does the compose rule start the activity, so its first frame reads the
     * prepared state.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(disks).around(compose)

    @Test fun startShowsStorageCardScanButtonAndFeatureStrip() {
        // The ring shows the internal storage's own share used.
        compose.onNodeWithText("25%").assertIsDisplayed()
        compose.onNodeWithText("\u5185\u90e8\u5b58\u50a8").assertIsDisplayed()
        compose.onNodeWithText("\u5171\u4eab\u5b58\u50a8").assertIsDisplayed()
        compose.onNodeWithText("\u5f00\u59cb\u626b\u63cf").assertIsDisplayed()
        compose.onNodeWithText("\u5fae\u4fe1").assertIsDisplayed()
        compose.onNodeWithText("QQ").assertIsDisplayed()
    }

    /**
     * Opens settings, checks the version label built from BuildConfig, then presses back and
     * expects the home screen's scan button again.
     */
    @Test fun settingsShowsVersionAndBackReturnsHome() {
        // The top bar's settings button is the one clickable without a text.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        compose.onNodeWithText("v${BuildConfig.VERSION_NAME}").assertIsDisplayed()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("\u5f00\u59cb\u626b\u63cf").assertIsDisplayed()
    }

    @Test fun allFilesAccessBannerLaunchesSettingsAndGoesOnceGranted() {
        val title = "\u5b58\u50a8\u6743\u9650"
        compose.onNodeWithText(title).assertIsDisplayed()
        // Several banners can carry the same button text; the all-files banner's button is the
        // first match.
        compose.onAllNodesWithText("\u53bb\u6388\u6743").onFirst().performClick()
        val launched = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, launched.action)
        // The per-app action carries the app's own package as a package: URI.
        assertEquals(Uri.parse("package:com.landavo.app"), launched.data)

        // Access is granted and the result comes back as canceled, yet the banner must still go,
        // so its removal cannot depend on the result code.
        host.allFilesAccess(true)
        shadowOf(compose.activity).receiveResult(launched, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test fun allFilesAccessFallsBackToTheGenericScreenWhereThePhoneLacksThePerAppOne() {
        // With checkActivities on, Robolectric fails any start of an intent that nothing resolves;
        // only the generic action is registered below, so the per-app launch fails and the app
        // must fall back.
        shadowOf(host.app).checkActivities(true)
        val generic = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        shadowOf(host.app.packageManager).addResolveInfoForIntent(generic, ResolveInfo().apply {
            // The ResolveInfo needs an activityInfo with a package and name for the package
            // manager to resolve the generic intent to it.
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "A" }
        })
        compose.onAllNodesWithText("\u53bb\u6388\u6743").onFirst().performClick()
        val launched = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, launched.action)
    }
}
