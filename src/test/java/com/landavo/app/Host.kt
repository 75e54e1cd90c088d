package com.landavo.app

import android.app.AppOpsManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.android.externalstorage.ExternalStorageProvider
import com.landavo.app.ui.CleanViewModel
import com.landavo.app.ui.CleanViewModel.UiState
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * What the phone holds and Robolectric lacks, set up before MainActivity starts: an external
 * storage dir (the given one, else Robolectric's own), as on a new phone no all-files access, and
 * the documents provider that serves that storage to the folder picker's trees.
 */
class Host(private val storage: File? = null) : ExternalResource() {
    val app get() = RuntimeEnvironment.getApplication()
    val storageDir: File get() = Environment.getExternalStorageDirectory()

    override fun before() {
        storage?.let { ShadowEnvironment.setExternalStorageDirectory(it.toPath()) }
        ShadowEnvironment.addExternalDir(storageDir.absolutePath)
        allFilesAccess(false)
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(AUTHORITY)
        // lifecycle keeps its view-model factory, and in it the Application of the test that
        // made it, in a static field that outlives each test; a phone's new process has none.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Writes [bytes] bytes to [path] under [root], the phone's storage unless given. */
    fun put(path: String, bytes: Int = 100, root: File = storageDir) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    /** Apps that the phone has installed. */
    fun install(vararg packages: String) =
        packages.forEach { shadowOf(app.packageManager).addPackage(it) }

    /** What the all-files access settings screen records when the user switches it. */
    fun allFilesAccess(granted: Boolean) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT,
        )
}

/** The tree that the folder picker gives when the user picks a folder of the host's storage. */
fun treeUri(docId: String = "primary:Android"): Uri =
    DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId)

/** The authority of the phone's external-storage documents provider (stubs/ stands in for it). */
const val AUTHORITY = "com.android.externalstorage.documents"

/** Clicks the home screen's scan button and waits for the scan to end. */
fun AndroidComposeTestRule<*, MainActivity>.scan() {
    onNodeWithText("\u5f00\u59cb\u626b\u63cf").performClick()
    settle()
}

/** Waits for the frame and for a scan or a clean that is running to end (a minute at most). */
fun AndroidComposeTestRule<*, MainActivity>.settle() {
    val viewModel = ViewModelProvider(activity)[CleanViewModel::class.java]
    repeat(6000) {
        // Idling runs the main looper, where the view model's coroutine goes on and the screen
        // recomposes with its last state.
        val state = viewModel.state.value
        waitForIdle()
        if (state !is UiState.Scanning && (state as? UiState.Done)?.busy != true) return
        Thread.sleep(10)
    }
    error("the scan or clean did not end")
}
