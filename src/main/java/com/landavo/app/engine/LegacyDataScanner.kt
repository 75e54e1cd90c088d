/*
 * Walks the immediate children of Android/data under the given storage root. A package-style
 * directory with no installed package is reported as an uninstall leftover. For every other
 * directory, a non-empty cache subdirectory is reported as an app cache.
 */
package com.landavo.app.engine

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 扫描 Android/data 下的卸载残留与各应用 cache 目录。
 */
class LegacyDataScanner(
    storageRoot: File?,
    private val installedPackages: Set<String>
) : JunkScanner {
    override val id = "legacy_app_data"
    override val title = "应用数据(兼容模式)"

    private val dataDir = storageRoot?.let { File(it, "Android/data") }

    override suspend fun scan(collector: ScanCollector, progress: (String) -> Unit): ScanOutcome =
        withContext(Dispatchers.IO) {
            // A null storage root yields an empty outcome, not an access request.
            val root = dataDir ?: return@withContext ScanOutcome()
            // An unreadable or unlistable data directory signals that special access is needed
            // instead of throwing.
            if (!root.canRead()) return@withContext ScanOutcome(needSafGrant = true)
            val dirs = root.listFiles() ?: return@withContext ScanOutcome(needSafGrant = true)
            progress("正在扫描应用数据目录…")
            for (dir in dirs) {
                ensureActive()
                if (!dir.isDirectory) continue
                // 卸载残留:包名样式目录,已无对应应用
                if (JunkRules.looksLikePackageDir(dir.name) && dir.name !in installedPackages) {
                    collector.add(
                        "corpses", "卸载残留", "包名样式目录,对应应用未安装",
                        JunkItem(dir.name, dir.absolutePath, DirSizes.sizeOf(dir),
                            "未安装的应用目录", file = dir)
                    )
                    // Skipping the cache check keeps a leftover directory's cache from being
                    // counted a second time.
                    continue
                }
                // 各应用 Android/data/<pkg>/cache
                val cache = File(dir, "cache")
                if (cache.isDirectory) {
                    val size = DirSizes.sizeOf(cache)
                    // Empty caches are dropped, whereas leftover directories are reported even
                    // when their size is zero.
                    if (size > 0) {
                        collector.add(
                            "app_caches", "应用缓存", "各应用在公共存储的 cache 目录",
                            JunkItem(dir.name, cache.absolutePath, size, file = cache)
                        )
                    }
                }
            }
            ScanOutcome()
        }
}
