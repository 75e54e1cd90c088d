/*
 * Drives the grant of the Android folder through MainActivity: the banner's button opens the
 * folder picker, and the test answers it with a tree URI for a chosen document id. Each test first
 * installs packages and writes files through Host, then grants, scans and reads the outcome from
 * the view model's Done state rather than from the screen. The tests cover the persisted grant,
 * the scanners that walk Android/data through the tree, and a clean that deletes through it.
 */
package com.landavo.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.landavo.app.ui.CleanViewModel
import com.landavo.app.ui.CleanViewModel.UiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Android folder's grant and the scanners and cleaner that use it, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SafTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Each read asks ViewModelProvider for the current activity's CleanViewModel, which returns
     * the same instance the screen uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[CleanViewModel::class.java]

    /** The Android folder banner's button, answered by the picker with the tree of [docId]. */
    private fun grant(docId: String): Intent {
        // The all-files banner shows the same button text first, so the Android folder banner's
        // button is the last match.
        compose.onAllNodesWithText("\u53bb\u6388\u6743").onLast().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // RESULT_OK with the tree URI as data is what the picker returns when the user picks a
        // folder.
        shadowOf(compose.activity).receiveResult(
            picker, Activity.RESULT_OK, Intent().setData(treeUri(docId)))
        // Waiting for idle lets the activity handle the result and recompose before the caller
        // checks the banner.
        compose.waitForIdle()
        return picker
    }

    /** Scans from the home screen; the items found, by location: whether each is checked. */
    private fun scan(): Map<String, Boolean> {
        compose.scan()
        // The cast throws if the scan ended in any state but Done, which fails the test at once.
        val done = viewModel.state.value as UiState.Done
        // associate keeps the last value for a repeated location; the result is keyed by location,
        // checked or not.
        return done.groups.flatMap { it.items }.associate { it.location to it.checked }
    }

    @Test fun grantOpensThePickerAndIsKept() {
        val banner = "\u5e94\u7528\u7f13\u5b58\u6df1\u5ea6\u6e05\u7406"
        compose.onNodeWithText(banner).assertExists()
        val picker = grant("primary:Android")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        compose.onNodeWithText(banner).assertDoesNotExist()
        // A fresh CleanViewModel on the same Application still sees the grant, so it outlives the
        // activity's own view model.
        assertTrue(CleanViewModel(host.app).hasSafGrant())
    }

    /**
     * An installed app yields its cache and files/log dirs as separate items; the uninstalled
     * package shows up as one item for its whole dir.
     */
    @Test fun otherAppsCachesAndLogsThroughTheTree() {
        host.install("com.example.app")
        host.put("Android/data/com.example.app/cache/c")
        host.put("Android/data/com.example.app/files/log/l")
        host.put("Android/data/com.example.gone/files/f")
        host.put("Android/data/com.spotify.music/cache/c")
        grant("primary:Android")
        val items = scan()

        assertEquals(true, items["Android/data/com.example.app/cache"])
        assertEquals(true, items["Android/data/com.example.app/files/log"])
        assertEquals(true, items["Android/data/com.example.gone"])
        // A curated app is left to the popular-app scanner, which looks only at installed ones.
        assertNull(items["Android/data/com.spotify.music"])
        assertNull(items["Android/data/com.spotify.music/cache"])
    }

    /**
     * The tree here is rooted at Android/data instead of Android, and the scanners must work from
     * either root. Log dirs come back checked, while image dirs under an account dir come back
     * unchecked.
     */
    @Test fun wechatAndQqThroughTheTree() {
        host.install("com.tencent.mm", "com.tencent.mobileqq")
        val account = "0123456789abcdef0123456789abcdef"
        host.put("Android/data/com.tencent.mm/MicroMsg/xlog/x")
        host.put("Android/data/com.tencent.mm/MicroMsg/$account/image2/p.jpg")
        host.put("Android/data/com.tencent.mobileqq/MobileQQ/log/l")
        host.put("Android/data/com.tencent.mobileqq/MobileQQ/12345/image/i.jpg")
        grant("primary:Android/data")
        val items = scan()

        assertEquals(true, items["Android/data/com.tencent.mm/MicroMsg/xlog"])
        assertEquals(false, items["Android/data/com.tencent.mm/MicroMsg/$account/image2"])
        assertEquals(true, items["Android/data/com.tencent.mobileqq/MobileQQ/log"])
        assertEquals(false, items["Android/data/com.tencent.mobileqq/MobileQQ/12345/image"])
    }

    /**
     * For installed popular apps, caches and logs come back checked, while saved videos and
     * offline downloads stay unchecked.
     */
    @Test fun popularAppsThroughTheTree() {
        host.install("com.spotify.music", "org.telegram.messenger", "com.google.android.youtube")
        host.put("Android/data/com.spotify.music/cache/c")
        host.put("Android/data/com.spotify.music/files/logs/l")
        host.put("Android/data/org.telegram.messenger/Telegram/Telegram Video/v.mp4")
        host.put("Android/data/com.google.android.youtube/files/offline/o")
        grant("primary:Android")
        val items = scan()

        assertEquals(true, items["Android/data/com.spotify.music/cache"])
        assertEquals(true, items["Android/data/com.spotify.music/files/logs"])
        assertEquals(false, items["Android/data/org.telegram.messenger/Telegram/Telegram Video"])
        assertEquals(false, items["Android/data/com.google.android.youtube/files/offline"])
    }

    @Test fun cleanThroughTheTree() {
        host.install("com.example.app")
        // The log dir is the parent of the written file; for the uninstalled app the grandparent
        // is its package dir.
        val log = host.put("Android/data/com.example.app/files/log/l").parentFile!!
        val gone = host.put("Android/data/com.example.gone/files/f").parentFile!!.parentFile!!
        grant("primary:Android")
        scan()
        // This host lets Android/data be read directly too; only the tree's items stay checked.
        compose.onNodeWithText(gone.absolutePath).performClick()
        compose.onNodeWithText("清理所选").performClick()
        compose.settle()

        // The log dir survives with nothing in it: cleaning empties that item rather than removing
        // the dir.
        assertTrue(log.isDirectory)
        assertEquals(0, log.list()!!.size)
        // The uninstalled package's dir is removed as a whole.
        assertFalse(gone.exists())
        val left = (viewModel.state.value as UiState.Done).groups.flatMap { it.items }
        // No item reached through the tree (one with a docUri) is left, so every one was checked,
        // cleaned and dropped from the list.
        assertTrue(left.none { it.raw.docUri != null })
    }
}
