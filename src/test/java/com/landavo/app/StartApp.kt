package com.landavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * The README's start command, not a test: starts MainActivity under Robolectric, with the host's
 * storage in -Dstorage (else a new empty folder) and the host's disk figures for StatFs. It prints
 * the texts on the screen and writes target/landavo-0.png; then, for each text in -Dclicks
 * (comma-separated), it clicks the first node with that text, answers what the click launched as
 * the phone would, waits for a scan or clean to end and does the same, as landavo-1.png and on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = Host(System.getProperty("storage")?.let { File(it).absoluteFile })
    private val compose = createAndroidComposeRule<MainActivity>()

    private val disk = object : ExternalResource() {
        override fun before() {
            val root = File("/")
            val block = ShadowStatFs.BLOCK_SIZE.toLong()
            ShadowStatFs.registerStats("/", (root.totalSpace / block).toInt(),
                (root.freeSpace / block).toInt(), (root.usableSpace / block).toInt())
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(disk).around(compose)

    @Test fun start() {
        println("storage: ${Environment.getExternalStorageDirectory()}")
        show(0)
        val clicks = System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }
        clicks.forEachIndexed { i, text ->
            println("click: $text")
            compose.onAllNodesWithText(text).onFirst().performClick()
            compose.waitForIdle()
            answerLaunched()
            show(i + 1)
        }
    }

    /** The phone's part: all-files access is switched on, the Android folder is picked. */
    private fun answerLaunched() {
        val activity = compose.activity
        val launched = shadowOf(activity).nextStartedActivityForResult ?: return
        val intent = launched.intent
        when (intent.action) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION -> {
                host.allFilesAccess(true)
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
            }
            Intent.ACTION_OPEN_DOCUMENT_TREE -> shadowOf(activity).receiveResult(
                intent, Activity.RESULT_OK, Intent().setData(treeUri()))
        }
        println("launched: ${intent.action}")
    }

    private fun show(step: Int) {
        compose.settle()
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/landavo-$step.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
