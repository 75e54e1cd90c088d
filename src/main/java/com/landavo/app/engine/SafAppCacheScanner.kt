/*
 * Scans the per-app folders under Android/data through a Storage Access Framework tree grant and
 * reports junk to the collector. It first works out the Android/data document ID from the granted
 * tree, then lists the package directories in it. A directory whose name looks like a package but
 * is not in installedPackages is reported as residue and skipped. Every other package gets its
 * cache-like and log-like folders located by SafWalker, sized, and added. Each item carries the
 * tree URI and a document URI, so later actions can reuse the same grant, and all results reach
 * the caller only through collector.
 */
package com.landavo.app.engine

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Scans Android/data through a user-granted SAF tree (Android/data or Android).
 */
class SafAppCacheScanner(
    context: Context,
    private val treeUri: Uri,
    private val installedPackages: Set<String>,
) : JunkScanner {
    override val id = "saf_app_cache"
    override val title = "应用缓存(SAF)"
    private val resolver = context.contentResolver

    override suspend fun scan(
        collector: ScanCollector,
        progress: (String) -> Unit,
    ): ScanOutcome = withContext(Dispatchers.IO) {
        // getTreeDocumentId throws when the URI is not a tree URI; runCatching turns that into an
        // empty outcome instead of a failed scan.
        val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
            ?: return@withContext ScanOutcome()

        // Resolve the Android/data directory docId from the authorized root
        val androidDocId = when {
            // A grant ending in "X:Android" is widened to "X:Android/data", and one ending in
            // "/data" is used as is; any other root returns an empty outcome.
            treeDocId.endsWith("/data") -> treeDocId
            treeDocId.endsWith(":Android") -> "$treeDocId/data"
            else -> return@withContext ScanOutcome()
        }
        val packageDirs =
            SafWalker.children(resolver, treeUri, androidDocId).filter { it.isDir }
        // Nothing listed: the grant most likely does not point at Android or Android/data
        if (packageDirs.isEmpty()) {
            // This message is the only signal of an empty listing; the scan still ends normally
            // with an empty outcome.
            progress("SAF 目录未读到内容,请确认授权的是 Android 或 Android/data 目录")
        }

        for (pkg in packageDirs) {
            // Checking cancellation once per package lets a cancelled scan stop between packages
            // rather than finishing every remaining directory walk.
            coroutineContext.ensureActive()
            // Packages that PopularApps.isCurated accepts are skipped entirely, so they are
            // reported neither as residue nor for caches.
            if (PopularApps.isCurated(pkg.name)) continue
            progress("SAF 扫描:${pkg.name}")
            // Uninstalled-residue detection at the SAF layer: directory name
            // matches the package shape but the corresponding app has been uninstalled
            if (JunkRules.looksLikePackageDir(pkg.name) && pkg.name !in installedPackages) {
                // Residue is recorded with size 0 because the directory is never walked.
                collector.add(
                    "corpses",
                    "卸载残留",
                    "包名样式目录,对应应用未安装",
                    JunkItem(
                        pkg.name, "Android/data/${pkg.name}", 0L, "未安装的应用目录",
                        docUri = SafWalker.docUri(treeUri, pkg.docId),
                        treeUri = treeUri,
                    ),
                )
                // Skipping here keeps a residue directory's cache and log folders from also being
                // reported.
                continue
            }
            val cacheDirs = SafWalker.findCacheDirs(resolver, treeUri, pkg.docId)
            for (cd in cacheDirs) {
                // Only bytes is used, so a walk cut short by the depth or node limit still reports
                // its partial total.
                val r = SafWalker.dirSize(resolver, treeUri, cd.docId, maxDepth = 4)
                // Empty folders, and folders whose walk failed (dirSize returns 0 then), are left
                // out.
                if (r.bytes <= 0L) continue
                collector.add(
                    groupId = "app_caches",
                    title = "应用缓存",
                    subtitle = "Android/data 下各应用的缓存目录",
                    JunkItem(
                        location = "Android/data/${pkg.name}/${cd.relPath}",
                        label = pkg.name,
                        size = r.bytes,
                        docUri = SafWalker.docUri(treeUri, cd.docId),
                        treeUri = treeUri,
                        deleteMode = DeleteMode.CHILDREN,
                    ),
                )
            }
            // Log directories, listed separately from caches
            val logDirs = SafWalker.findLogDirs(resolver, treeUri, pkg.docId)
            for (ld in logDirs) {
                // Log folders are sized and filtered exactly like cache folders but go to their
                // own category.
                val r = SafWalker.dirSize(resolver, treeUri, ld.docId, maxDepth = 4)
                if (r.bytes <= 0L) continue
                collector.add(
                    groupId = "app_logs",
                    title = "应用日志",
                    subtitle = "各应用产生的运行日志,可安全清理",
                    JunkItem(
                        location = "Android/data/${pkg.name}/${ld.relPath}",
                        label = pkg.name,
                        size = r.bytes,
                        note = "运行日志",
                        docUri = SafWalker.docUri(treeUri, ld.docId),
                        treeUri = treeUri,
                        deleteMode = DeleteMode.CHILDREN,
                    ),
                )
            }
        }
        // The returned outcome is always the default one, and every finding has already gone to
        // collector.
        ScanOutcome()
    }
}
