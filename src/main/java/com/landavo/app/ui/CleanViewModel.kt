/*
 * Drives a junk-cleaning screen. It keeps a persisted storage-access tree grant and runs a fixed
 * series of scanners into one shared ScanCollector, publishing throttled progress as it goes. It
 * then turns the collected groups into checkable rows and deletes the checked ones. All screen
 * state goes through one StateFlow that moves from Idle to Scanning to Done, and the selection and
 * cleaning calls only act on a Done state. permVersion is a separate Compose counter the UI
 * watches so it can re-run the permission checks.
 */
package com.landavo.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landavo.app.engine.JunkCleaner
import com.landavo.app.engine.JunkItem
import com.landavo.app.engine.JunkScanner
import com.landavo.app.engine.LegacyDataScanner
import com.landavo.app.engine.OwnCacheScanner
import com.landavo.app.engine.PopularAppScanner
import com.landavo.app.engine.PublicStorageScanner
import com.landavo.app.engine.SafAppCacheScanner
import com.landavo.app.engine.ScanCollector
import com.landavo.app.engine.ScanOutcome
import com.landavo.app.engine.TencentJunkScanner
import com.landavo.app.engine.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 清理 ViewModel:持有 SAF 授权 Uri,负责扫描、选择与删除。
 */
class CleanViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The preferences file keeps the granted tree Uri as a string under KEY_SAF, so the grant is
     * still known after the process restarts.
     */
    private val prefs = app.getSharedPreferences("saf", Context.MODE_PRIVATE)

    /** 扫描状态(供 UI 订阅) */
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    /** 权限状态版本号,变化时让 UI 重新读取授权状态 */
    var permVersion by mutableIntStateOf(0)
        private set

    /** 每次申请权限返回后调用,让 UI 重新读一遍授权状态 */
    fun refreshPermissions() { permVersion++ }

    /** 是否已获"全部文件访问"权限 */
    fun hasAllFilesAccess(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        /**
         * On Android 11 (R) and later, all-files access means being the external storage manager;
         * earlier versions fall back to the WRITE_EXTERNAL_STORAGE runtime permission.
         */
        Environment.isExternalStorageManager()
    else
        ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /** ---- SAF tree(Android/data/ 授权) ---- */
    private var safTreeUri: Uri? = prefs.getString(KEY_SAF, null)?.let { Uri.parse(it) }

    /** 是否已 SAF 授权 Android/data/ */
    fun hasSafGrant(): Boolean = safTreeUri != null

    /**
     * The Uri is stored and cached even when taking the persistable grant throws, so hasSafGrant
     * becomes true either way.
     */
    fun onSafTreeGranted(uri: Uri) {
        // 持久化读写授权,失败时忽略
        runCatching {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        // apply writes to disk asynchronously; the next startScan reads the in-memory safTreeUri,
        // not the preferences.
        prefs.edit().putString(KEY_SAF, uri.toString()).apply()
        safTreeUri = uri
        refreshPermissions() // UI 重读「已授权」状态
    }

    private companion object {
        const val KEY_SAF = "android_data_tree"
    }

    /**
     * 开始扫描:依次运行各扫描器,结果汇总到 ScanCollector,并实时更新进度。
     * 正在扫描时再次调用无效。
     */
    fun startScan() {
        // A call made while the state is Scanning is ignored.
        if (_state.value is UiState.Scanning) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            _state.value = UiState.Scanning(message = "准备扫描…", foundBytes = 0L)

            // 在 IO 线程取已安装包名
            val installed: Set<String> = withContext(Dispatchers.IO) {
                // The set of installed package names is handed to the scanners that take it, so
                // they can tell installed apps from others.
                app.packageManager.getInstalledPackages(0)
                    .mapNotNull { it.packageName }
                    .toSet()
            }

            // 扫描结果汇总
            val collector = ScanCollector()
            // This flag is OR-ed across all scanners, so a single outcome asking for a grant is
            // enough to raise it in Done.
            var needSafGrant = false

            // 装配扫描器
            val scanners = ArrayList<JunkScanner>()
            // 自家缓存
            scanners += OwnCacheScanner(app)
            // 公共存储,仅在可读时扫描
            val extRoot = Environment.getExternalStorageDirectory()
            // PublicStorageScanner is added only when the root can be read, but LegacyDataScanner
            // is always added with the same root.
            if (extRoot != null && extRoot.canRead()) {
                scanners += PublicStorageScanner(listOf(extRoot), installed)
            }
            // Android/data 目录直读扫描
            scanners += LegacyDataScanner(extRoot, installed)
            // 腾讯系 App(使用 SAF 授权,可能为空)
            scanners += TencentJunkScanner(app, safTreeUri)
            // 常见 App(使用 SAF 授权,可能为空)
            scanners += PopularAppScanner(app, safTreeUri, installed)
            // 普通 App 缓存,仅在已有 SAF 授权时扫描
            val treeUri = safTreeUri
            // SafAppCacheScanner needs a non-null tree, so it runs only after a grant; the Tencent
            // and popular-app scanners get the Uri even when it is null.
            if (treeUri != null) {
                scanners += SafAppCacheScanner(app, treeUri, installed)
            }

            // 进度节流:记录上次刷新时间和路径
            var lastNotify = 0L
            // Both throttle values are captured by the progress lambda and carry over from one
            // scanner to the next.
            var lastPath: String? = null

            // 依次运行各扫描器;抛异常时视为默认结果
            for (scanner in scanners) {
                // update rewrites only a Scanning state and leaves any other state as it is.
                _state.update { if (it is UiState.Scanning) it.copy(message = "正在扫描:${scanner.title}") else it }
                var outcome: ScanOutcome
                try {
                    // Throttle example: a first callback at t=1000 with a new path emits; the same
                    // path at t=1100 is skipped because the gap is 100 ms; at t=1150 it emits
                    // again; any path change emits at once. Each emit snapshots the collector's
                    // total and per-group sizes.
                    outcome = scanner.scan(collector) { current ->
                        val now = System.currentTimeMillis()
                        // 路径变化或距上次刷新满 150ms 时刷新进度
                        if (current != lastPath || now - lastNotify >= 150L) {
                            lastNotify = now
                            lastPath = current
                            _state.update {
                                if (it is UiState.Scanning) it.copy(
                                    message = current,
                                    foundBytes = collector.totalSize,
                                    foundGroups = collector.groups.map { g -> g.title to g.totalSize },
                                ) else it
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // A scanner that throws counts as a default outcome and the loop goes on to
                    // the next scanner; nothing it already put into the collector is removed here.
                    outcome = ScanOutcome()
                }
                if (outcome.needSafGrant) needSafGrant = true
            }

            // 转 UI 模型:去掉空分组,按 checkByDefault 设默认勾选,按总大小降序
            val groups = collector.groups
                .filter { it.items.isNotEmpty() }
                .map { g ->
                    UiGroup(g.id, g.title, g.subtitle, g.items.mapIndexed { i, it ->
                        UiItem(
                            key = "${g.id}#$i",
                            label = it.label,
                            location = it.location,
                            size = it.size,
                            note = it.note,
                            checked = it.checkByDefault,
                            safe = it.checkByDefault,
                            raw = it,
                        )
                    })
                }
                .sortedByDescending { it.totalSize }

            // Each row key joins the group id and the item index, so the third item of group "a"
            // gets "a#2". safe keeps the original checkByDefault so that selectSafeOnly can
            // restore the scan defaults later.
            _state.value = UiState.Done(groups = groups, needSafGrant = needSafGrant)
        }
    }

    // —— 选择逻辑 ——

    /** 只勾选"默认安全"的项,其余取消。 */
    fun selectSafeOnly() {
        // Resets every checkbox to its safe flag, which is the scan's default choice.
        _state.update { s ->
            if (s is UiState.Done) s.copy(groups = s.groups.map { g ->
                g.copy(items = g.items.map { it.copy(checked = it.safe) })
            }) else s
        }
    }

    /**
     * Finds the group by id and then the item by key; keys are unique within a group, and cleaning
     * does not renumber them, so they stay unique.
     */
    fun toggleItem(groupId: String, key: String, checked: Boolean) {
        _state.update { s ->
            if (s is UiState.Done) s.copy(groups = s.groups.map { g ->
                if (g.id != groupId) g
                else g.copy(items = g.items.map { if (it.key == key) it.copy(checked = checked) else it })
            }) else s
        }
    }

    /**
     * Sets every item in the group to the same value, which is what allChecked then reports.
     */
    fun toggleGroup(groupId: String, checked: Boolean) {
        _state.update { s ->
            if (s is UiState.Done) s.copy(groups = s.groups.map { g ->
                if (g.id != groupId) g else g.copy(items = g.items.map { it.copy(checked = checked) })
            }) else s
        }
    }

    /** 执行删除,删完从列表移除并汇总。 */
    fun cleanSelected() {
        // Acts only on a Done state that is not busy. The snapshot taken here is what the result
        // is built from, so toggles made while cleaning runs are replaced when it finishes.
        val done = _state.value as? UiState.Done ?: return
        if (done.busy) return
        viewModelScope.launch {
            // busy blocks a second cleanSelected, and any earlier result message is cleared.
            _state.value = done.copy(busy = true, message = null)
            val cleaner = JunkCleaner(getApplication())
            var ok = 0; var bytes = 0L; var fail = 0
            val remaining = done.groups.map { g ->
                val kept = g.items.filter { item ->
                    if (!item.checked) return@filter true
                    // A delete that returns false or throws counts as a failure and keeps the
                    // item. For example, checked items of 10 MB that succeed and 5 MB that fail
                    // give 1 cleaned, 10 MB freed and 1 failed.
                    if (runCatching { cleaner.delete(item.raw) }.getOrDefault(false)) { ok++; bytes += item.size; false }
                    else { fail++; true }
                }
                g.copy(items = kept)
            }.filter { it.items.isNotEmpty() }
            // The new Done uses the defaults, so busy goes back to false and so does needSafGrant.
            _state.value = UiState.Done(
                groups = remaining,
                message = buildString {
                    append("已清理 $ok 项,释放 ${formatBytes(bytes)}")
                    // The failure count is added only when at least one delete failed.
                    if (fail > 0) append(",$fail 项删除失败")
                },
            )
        }
    }

    // —— UI 模型 ——

    sealed interface UiState {
        /**
         * Only the initial state; nothing here sets it back to Idle.
         */
        data object Idle : UiState
        /**
         * 扫描中:[message] 为当前进度文字,[foundBytes] /
         * [foundGroups] 为目前已累计的大小和各分组大小。
         */
        data class Scanning(
            val message: String,
            val foundBytes: Long,
            val foundGroups: List<Pair<String, Long>> = emptyList(),
        ) : UiState
        /**
         * Final scan result; busy is true only while cleanSelected is deleting.
         */
        data class Done(
            val groups: List<UiGroup>,
            val busy: Boolean = false,
            val message: String? = null,
            /** 有扫描器报告需要 SAF 授权 */
            val needSafGrant: Boolean = false,
        ) : UiState
    }

    data class UiGroup(
        val id: String,
        val title: String,
        val subtitle: String,
        val items: List<UiItem>,
    ) {
        /**
         * These getters are computed again from items on each access. With items of 3 and 5 bytes
         * and only the 5 checked, totalSize is 8, selectedSize is 5 and allChecked is false; an
         * empty group is never allChecked.
         */
        val totalSize get() = items.sumOf { it.size }
        val selectedSize get() = items.filter { it.checked }.sumOf { it.size }
        val allChecked get() = items.isNotEmpty() && items.all { it.checked }
    }

    /**
     * raw keeps the scanner's JunkItem, which is what JunkCleaner.delete receives.
     */
    data class UiItem(
        val key: String,
        val label: String,
        val location: String,
        val size: Long,
        val note: String,
        val checked: Boolean,
        val safe: Boolean,
        val raw: JunkItem,
    )
}
