/*
 * Reports every top-level entry of the app's internal and external cache directories as its own
 * item, sized by DirSizes.sizeOf.
 */
package com.landavo.app.engine

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** 本应用自身缓存目录扫描。 */
class OwnCacheScanner(context: Context) : JunkScanner {
    override val id = "own_cache"
    override val title = "本应用缓存"

    /**
     * listOfNotNull drops externalCacheDir when it is null, and the list is fixed at construction.
     */
    private val cacheDirs: List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    override suspend fun scan(collector: ScanCollector, progress: (String) -> Unit): ScanOutcome =
        withContext(Dispatchers.IO) {
            for (dir in cacheDirs) {
                // 列出顶层条目逐一上报
                val children = dir.listFiles() ?: continue
                for (child in children) {
                    ensureActive()
                    // Items use this scanner's id and title as their category, and zero-size
                    // entries are still reported.
                    collector.add(
                        id, title, "本应用缓存目录,可放心清理",
                        JunkItem(child.name, child.absolutePath,
                            DirSizes.sizeOf(child), file = child)
                    )
                }
            }
            ScanOutcome()
        }
}
