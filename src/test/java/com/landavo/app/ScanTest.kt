/*
 * Lays out files that each scanner recognises, scans from the home screen and checks on the result
 * list's rows which items came back checked. It then covers the toggles on an item, a group header
 * and the safe-only button, and a clean whose summary counts a file that vanished after the scan
 * as a failure. Rows are found by their text after scrolling the lazy list to them.
 */
package com.landavo.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scan, choose and clean on files that the test lays out, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Used as a chat account's dir name under MicroMsg; reversed, it gives a second account.
     */
    private val account = "0123456789abcdef0123456789abcdef"

    /**
     * LazyColumn composes only the rows near the viewport, so the list is scrolled to the text
     * first; a row off screen would otherwise not be found.
     */
    private fun row(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test fun scanShowsEachScannersGroupsCheckedAsTheScannerSays() {
        host.put("own.bin", root = host.app.cacheDir)
        host.put("DCIM/.thumbnails/t.jpg")
        host.put("mtklog/m.log")
        host.put("com.gone.app/d.bin")
        host.put("LOST.DIR/l")
        host.put("Music/Thumbs.db")
        // setLength makes a 100 MiB file without writing its bytes, which is enough for the
        // large-file scanner to report it.
        RandomAccessFile(File(host.storageDir, "big.mkv"), "rw").use { it.setLength(100L shl 20) }
        host.put("Pictures/.Trashed-1-a.jpg")
        host.put("Download/a.zip.crdownload")
        host.put("Documents/x.tmp")
        host.put("Download/game.apk")
        File(host.storageDir, "Documents/emptydir").mkdirs()
        host.put("Android/data/com.gone.old/files/f")
        host.install("com.example.kept")
        host.put("Android/data/com.example.kept/cache/c")
        host.put("Tencent/MicroMsg/xlog/x")
        host.put("Tencent/MicroMsg/$account/image2/p.jpg")
        host.put("WhatsApp/Media/WhatsApp Images/i.jpg")
        compose.scan()

        val checked = listOf("own.bin", ".thumbnails", "mtklog", "com.gone.app", "LOST.DIR",
            "Thumbs.db", ".Trashed-1-a.jpg", "a.zip.crdownload", "x.tmp", "emptydir",
            "com.gone.old", "com.example.kept", "Tencent/MicroMsg/xlog")
        // row also fails if the text is missing, so each name must appear as well as be ticked.
        checked.forEach { row(it).assertIsOn() }
        listOf("big.mkv", "game.apk", "Tencent/$account/image2", "聊天图片").forEach {
            row(it).assertIsOff()
        }
    }

    @Test fun itemGroupAndSafeOnlyChangeWhatIsChecked() {
        host.put("Tencent/MicroMsg/xlog/x")
        host.put("Tencent/MicroMsg/$account/image2/p.jpg")
        host.put("Tencent/MicroMsg/${account.reversed()}/image2/p.jpg")
        host.put("Download/game.apk")
        compose.scan()

        row("Tencent/MicroMsg/xlog").performClick().assertIsOff()
        row("game.apk").performClick().assertIsOn()
        // Ticking the image group's header checks both account dirs in it.
        row("微信 专清 · 聊天图片").performClick().assertIsOn()
        row("Tencent/$account/image2").assertIsOn()
        row("Tencent/${account.reversed()}/image2").assertIsOn()

        // Safe-only resets every box to the scanner's own choice: the log is checked again and the
        // user's picks are unchecked.
        row("只选安全项").performClick()
        row("Tencent/MicroMsg/xlog").assertIsOn()
        listOf("game.apk", "Tencent/$account/image2", "Tencent/${account.reversed()}/image2")
            .forEach { row(it).assertIsOff() }
    }

    @Test fun cleanDeletesTheCheckedEntriesAndKeepsFailures() {
        val own = host.put("own.bin", 1000, host.app.externalCacheDir!!)
        val temp = host.put("Documents/a.tmp", 1000)
        val xlog = host.put("Tencent/MicroMsg/xlog/x", 2000).parentFile!!
        val apk = host.put("Download/keep.apk")
        val vanished = host.put("Documents/b.tmp")
        compose.scan()
        // Android/data is missing here, so it can't be read directly: the hint shows.
        row("在首页授予 Android 文件夹的访问权限后,可扫描更多应用数据")
        // Deleted after the scan but still checked, so the clean reports it as a failure.
        vanished.delete()
        row("清理所选").performClick()
        compose.settle()

        assertFalse(own.exists())
        assertFalse(temp.exists())
        assertTrue(xlog.isDirectory)
        assertEquals(0, xlog.list()!!.size)
        assertTrue(apk.exists())
        // Three items are cleaned, 1000 + 1000 + 2000 = 4000 bytes, and 4000 / 1024 ≈ 3.9 KB; the
        // vanished file is the one failure.
        row("已清理 3 项,释放 3.9 KB,1 项删除失败")
        // The failed item and the unchecked installer stay listed; cleaned items leave the list.
        row("b.tmp")
        row("keep.apk")
        compose.onNodeWithText("a.tmp").assertDoesNotExist()
        compose.onNodeWithText("Tencent/MicroMsg/xlog").assertDoesNotExist()
    }
}
