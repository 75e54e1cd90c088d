/*
 * Finds deep junk for a fixed list of popular apps that a general scan does not reach. `scan` runs
 * on the IO dispatcher. When a storage-access tree was granted, it walks `Android/data/<pkg>`
 * through `SafWalker` for cache dirs, log dirs, Telegram media categories and offline downloads.
 * It then always reads the WhatsApp media folders directly with `java.io.File`. Every non-empty
 * hit becomes a `JunkItem` in collector group `special_<pkg>` with delete mode `CHILDREN`.
 */
package com.landavo.app.engine

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 热门应用专清 —— 专门处理"普通扫描碰不到"的深层位置：
 *  1. Android/data/<pkg>/ 深层缓存/日志/离线内容（SAF，需授权）
 *  2. Telegram 的媒体分类目录
 *  3. WhatsApp 媒体分类（公共目录，无需 SAF）
 */
class PopularAppScanner(
    context: Context,
    private val safTreeUri: Uri?,
    private val installedPackages: Set<String>
) : JunkScanner {

    override val id = "popular_apps"
    override val title = "热门应用专清"

    private val resolver = context.contentResolver
    private val pm = context.packageManager
    /**
     * Caches display labels per package, so each package's label is looked up at most once per
     * scanner instance.
     */
    private val labels = HashMap<String, String>()

    /**
     * If the package-manager lookup throws, for example because the package is missing, the raw
     * package name is used as the label, and that fallback is cached too.
     */
    private fun labelOf(pkg: String): String = labels.getOrPut(pkg) {
        try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
        catch (_: Throwable) { pkg }
    }

    /**
     * The tree-based part is skipped when no tree URI was granted, but the WhatsApp part always
     * runs. The result is a default `ScanOutcome`, however many items were added.
     */
    override suspend fun scan(collector: ScanCollector, progress: (String) -> Unit): ScanOutcome =
        withContext(Dispatchers.IO) {
            if (safTreeUri != null) scanSaf(collector, progress, safTreeUri)
            scanWhatsAppMedia(collector)
            ScanOutcome()
        }

    private suspend fun scanSaf(collector: ScanCollector, progress: (String) -> Unit, treeUri: Uri) {
        // `getTreeDocumentId` throws on a URI that is not a tree URI. Any failure here quietly
        // ends only the tree-based part of the scan.
        val treeDocId = try { DocumentsContract.getTreeDocumentId(treeUri) }
        catch (_: Throwable) { null } ?: return
        // 授权范围涵盖 .../Android/data 本身或整个 Android/
        val dataDocId = when {
            // Only two grants work: one whose document id ends in `/data`, which is used as is, or
            // one ending in `:Android`, which gets `/data` appended. Any other granted folder ends
            // the scan here.
            treeDocId.endsWith("/data") -> treeDocId
            treeDocId.endsWith(":Android") -> "$treeDocId/data"
            else -> return
        }

        for (pkg in PopularApps.CACHED_APPS) {
            // Only installed packages from the popular list are probed, which avoids a lookup for
            // every listed package.
            if (pkg !in installedPackages) continue
            // Cancellation is checked once per package, before any storage is touched for it.
            coroutineContext.ensureActive()
            // A package whose data folder cannot be seen through the tree is skipped.
            val appDocId = SafWalker.childDir(resolver, treeUri, dataDocId, pkg)?.docId ?: continue
            progress("专清扫描:${labelOf(pkg)}")

            // 1) 深层缓存目录（含嵌套位置），逐个作为独立项（标注相对路径）
            for (hit in SafWalker.findCacheDirs(resolver, treeUri, appDocId)) {
                val r = SafWalker.dirSize(resolver, treeUri, hit.docId, 4)
                if (r.bytes > 0) addAppItem(
                    collector, treeUri, pkg,
                    docId = hit.docId,
                    label = if (hit.relPath == "cache") "缓存" else "缓存(${hit.relPath})",
                    location = "Android/data/$pkg/${hit.relPath}",
                    size = r.bytes, safe = true,
                    note = "应用缓存,清理后自动重建"
                )
            }
            // 2) 日志目录
            for (hit in SafWalker.findLogDirs(resolver, treeUri, appDocId)) {
                val r = SafWalker.dirSize(resolver, treeUri, hit.docId, 4)
                if (r.bytes > 0) addAppItem(
                    collector, treeUri, pkg,
                    docId = hit.docId,
                    label = "日志(${hit.relPath})",
                    location = "Android/data/$pkg/${hit.relPath}",
                    size = r.bytes, safe = true,
                    note = "运行日志,可安全清理"
                )
            }
            // 3) Telegram 媒体目录
            if (pkg == PopularApps.TELEGRAM_PACKAGE) {
                scanTelegramMedia(collector, treeUri, appDocId, pkg)
            }
            // 4) 已下载的离线内容
            PopularApps.OFFLINE_DOWNLOAD_APPS[pkg]?.let { label ->
                val files = SafWalker.childDir(resolver, treeUri, appDocId, "files")
                val offline = files?.let { SafWalker.childDir(resolver, treeUri, it.docId, "offline") }
                if (offline != null) {
                    val r = SafWalker.dirSize(resolver, treeUri, offline.docId, 4)
                    if (r.bytes > 0) addAppItem(
                        collector, treeUri, pkg,
                        docId = offline.docId,
                        label = label,
                        location = "Android/data/$pkg/files/offline",
                        size = r.bytes, safe = false,
                        note = "已下载内容,删除后需重新下载"
                    )
                }
            }
        }
    }

    /**
     * Telegram 媒体分类：/Android/data/<pkg>/(Telegram|files/Telegram)/Telegram <类别>
     */
    private suspend fun scanTelegramMedia(
        collector: ScanCollector, treeUri: Uri, appDocId: String, pkg: String
    ) {
        // Collects up to two roots: a `Telegram` folder directly under the app folder and one
        // under `files`.
        val tgRoots = ArrayList<Pair<String, String>>()
        SafWalker.childDir(resolver, treeUri, appDocId, PopularApps.TELEGRAM_MEDIA_DIR)
            ?.let { tgRoots.add(it.docId to PopularApps.TELEGRAM_MEDIA_DIR) }
        SafWalker.childDir(resolver, treeUri, appDocId, "files")?.let { files ->
            SafWalker.childDir(resolver, treeUri, files.docId, PopularApps.TELEGRAM_MEDIA_DIR)
                ?.let { tgRoots.add(it.docId to "files/${PopularApps.TELEGRAM_MEDIA_DIR}") }
        }
        for ((tgRoot, tgPath) in tgRoots) {
            // 枚举以 "Telegram " 开头的类别目录
            for (child in SafWalker.children(resolver, treeUri, tgRoot)) {
                coroutineContext.ensureActive()
                // Only subfolders named with the "Telegram " prefix count, and the rest of the
                // name becomes the category, so "Telegram Video" gives "Video".
                if (!child.isDir || !child.name.startsWith(PopularApps.TELEGRAM_MEDIA_PREFIX)) continue
                val r = SafWalker.dirSize(resolver, treeUri, child.docId, 4)
                if (r.bytes <= 0) continue
                val category = child.name.removePrefix(PopularApps.TELEGRAM_MEDIA_PREFIX)
                addAppItem(
                    collector, treeUri, pkg,
                    docId = child.docId,
                    label = category,
                    location = "Android/data/$pkg/$tgPath/${child.name}",
                    size = r.bytes, safe = false,
                    note = "聊天媒体,删除后对应内容不可再查看"
                )
            }
        }
    }

    /**
     * WhatsApp 媒体分类：应用媒体目录与公共目录两处都扫。
     */
    private fun scanWhatsAppMedia(collector: ScanCollector) {
        // Two roots are checked, the app's media folder and the public `WhatsApp/Media` folder,
        // and any root that is not an existing directory is dropped.
        val ext = Environment.getExternalStorageDirectory() ?: return
        val roots = listOf(
            File(ext, "Android/media/com.whatsapp/WhatsApp/Media"),
            File(ext, "WhatsApp/Media")
        ).filter { it.isDirectory }
        for (root in roots) {
            root.listFiles()?.forEach { dir ->
                if (!dir.isDirectory) return@forEach
                // Subfolders that `whatsappMediaCategory` does not map to a category are ignored.
                val cat = PopularApps.whatsappMediaCategory(dir.name) ?: return@forEach
                // This function does not suspend, so no cancellation check happens while
                // `DirSizes` walks these folders.
                val size = DirSizes.sizeOf(dir)
                if (size <= 0) return@forEach
                // These items are not filtered by `installedPackages` and are always grouped under
                // `com.whatsapp`. They carry a `file` instead of tree URIs, so they are
                // addressed by file path.
                collector.add(
                    groupId = "special_com.whatsapp",
                    title = "${labelOf("com.whatsapp")} 专清",
                    subtitle = "热门应用深度清理",
                    item = JunkItem(
                        label = cat.label,
                        location = dir.absolutePath,
                        size = size,
                        note = cat.note,
                        checkByDefault = false,
                        file = dir,
                        deleteMode = DeleteMode.CHILDREN
                    )
                )
            }
        }
    }

    /**
     * Builds a tree-backed item: `docUri` holds the document URI of the found folder, and
     * `treeUri` keeps the granted tree it was reached through.
     */
    private fun addAppItem(
        collector: ScanCollector, treeUri: Uri, pkg: String, docId: String,
        label: String, location: String, size: Long, safe: Boolean, note: String
    ) = collector.add(
        groupId = "special_$pkg",
        title = "${labelOf(pkg)} 专清",
        subtitle = "热门应用深度清理",
        item = JunkItem(
            label = label,
            location = location,
            size = size,
            note = note,
            checkByDefault = safe,
            docUri = SafWalker.docUri(treeUri, docId),
            treeUri = treeUri,
            deleteMode = DeleteMode.CHILDREN
        )
    )
}
