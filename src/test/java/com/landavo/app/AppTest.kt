package com.landavo.app

import android.app.Activity
import android.net.Uri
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
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the settings screen and all-files access, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun startShowsStorageCardScanButtonAndFeatureStrip() {
        compose.onNodeWithText("0%").assertIsDisplayed()
        compose.onNodeWithText("\u5185\u90e8\u5b58\u50a8").assertIsDisplayed()
        compose.onNodeWithText("\u5f00\u59cb\u626b\u63cf").assertIsDisplayed()
        compose.onNodeWithText("\u5fae\u4fe1").assertIsDisplayed()
        compose.onNodeWithText("QQ").assertIsDisplayed()
    }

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
        compose.onAllNodesWithText("\u53bb\u6388\u6743").onFirst().performClick()
        val launched = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, launched.action)
        assertEquals(Uri.parse("package:com.landavo.app"), launched.data)

        host.allFilesAccess(true)
        shadowOf(compose.activity).receiveResult(launched, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText(title).assertDoesNotExist()
    }
}
