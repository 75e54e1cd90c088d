/*
 * Scans WeChat and QQ storage for recognised cache category folders and reports each non-empty one
 * to a ScanCollector. Each item deletes the folder's contents, not the folder itself. scan runs on
 * the IO dispatcher. It first walks the legacy Tencent/MicroMsg folder with File, then, only when
 * a tree Uri was supplied, walks Android/data through SafWalker. Both paths match folder names
 * with TencentJunkSpec and look one level deeper for further category folders. They build the same
 * group ids such as "微信_<dirName>", so legacy and SAF hits for one category merge into one group.
 * scan always returns a default ScanOutcome.
 */
package com.landavo.app.engine

import android.content.ContentResolver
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
 * 微信/QQ 专清(逐分类收集,CHILDREN 删除模式)。
 *
 * 数据源:
 *  1. 传统共享存储 /sdcard/Tencent/MicroMsg
 *  2. SAF 授权的 Android/data/com.tencent.mm | com.tencent.mobileqq
 */
class TencentJunkScanner(
    context: Context,
    private val safTreeUri: Uri?,
) : JunkScanner {

    override val id = "tencent_special"
    override val title = "微信/QQ 专清"

    private val resolver: ContentResolver = context.contentResolver

    override suspend fun scan(collector: ScanCollector, progress: (String) -> Unit): ScanOutcome {
        // Listing and sizing folders blocks, so the whole scan moves to Dispatchers.IO. Legacy
        // runs first, so its items come first in any shared group.
        return withContext(Dispatchers.IO) {
            // 1. 传统共享存储
            scanLegacyTencentDir(collector, progress)
            // 2. SAF 授权
            if (safTreeUri != null) scanSaf(collector, progress, safTreeUri)
            ScanOutcome()
        }
    }

    // region 传统共享存储

    private fun scanLegacyTencentDir(collector: ScanCollector, progress: (String) -> Unit) {
        // Only the WeChat folder under Tencent is scanned on this path; QQ is reached only through
        // SAF.
        val root = File(Environment.getExternalStorageDirectory(), "Tencent")
        // 微信
        File(root, "MicroMsg").takeIf { it.isDirectory }?.let { micro ->
            progress("微信专清:扫描遗留目录…")
            scanMicroMsgLayout(collector, micro, legacy = true)
        }
    }

    private fun scanMicroMsgLayout(collector: ScanCollector, microMsg: File, legacy: Boolean) {
        // Category folders may sit directly under MicroMsg or inside each account folder, so both
        // levels are checked. A matched category folder is not searched further for nested
        // categories.
        scanCategoryDirs(collector, microMsg, TencentJunkSpec::wechatCategory, "微信", legacy)
        // 32 位字母数字组成的账号目录
        microMsg.listFiles()?.filter { it.isDirectory }?.forEach { uin ->
            val n = uin.name
            // isLetter accepts any Unicode letter, not just a-z. A 32-character hex name passes
            // this check, while names of any other length are skipped.
            if (n.length == 32 && n.all { it.isDigit() || it.isLetter() }) {
                scanCategoryDirs(collector, uin, TencentJunkSpec::wechatCategory, "微信", legacy)
            }
        }
    }

    private fun scanCategoryDirs(
        collector: ScanCollector,
        dir: File,
        spec: (String) -> TencentJunkSpec.Category?,
        appLabel: String,
        legacy: Boolean,
    ) {
        // listFiles gives null for an unreadable or missing folder, and then nothing is added.
        dir.listFiles()?.forEach { sub ->
            if (!sub.isDirectory) return@forEach
            val cat = spec(sub.name) ?: return@forEach
            val size = DirSizes.sizeOf(sub)
            // Folders that size to zero or less produce no item.
            if (size <= 0L) return@forEach
            // The group id depends only on app and category, so hits from several account folders
            // land in one group.
            collector.add(
                groupId = "${appLabel}_${cat.dirName}",
                title = "$appLabel 专清 · ${cat.label}",
                subtitle = cat.note,
                item = JunkItem(
                    label = "${if (legacy) "Tencent/" else ""}${dir.name}/${sub.name}",
                    location = sub.absolutePath,
                    size = size,
                    note = cat.note,
                    checkByDefault = cat.safe,
                    file = sub, // CHILDREN:删除目录内容
                    deleteMode = DeleteMode.CHILDREN,
                ),
            )
        }
    }

    // endregion

    // region SAF

    private suspend fun scanSaf(collector: ScanCollector, progress: (String) -> Unit, treeUri: Uri) {
        // getTreeDocumentId throws for a Uri that is not a tree Uri; that case ends the SAF scan
        // with nothing added.
        val treeDocId = runCatching {
            DocumentsContract.getTreeDocumentId(treeUri)
        }.getOrNull() ?: return

        // 授权的可能是 Android 或 Android/data,统一定位到 data 目录
        val dataDocId = when {
            // The data folder's id is built by appending "/data", so "primary:Android" becomes
            // "primary:Android/data". Any other granted folder stops the SAF scan.
            treeDocId.endsWith("/data") -> treeDocId
            treeDocId.endsWith(":Android") -> "$treeDocId/data"
            else -> return // 用户授权的不是 data 相关目录,无法定位 Tencent 应用
        }

        // Either app folder may be absent; a null result skips that app.
        val wechatDir = SafWalker.childDir(resolver, treeUri, dataDocId, TencentJunkSpec.WECHAT_PACKAGE)
        val qqDir = SafWalker.childDir(resolver, treeUri, dataDocId, TencentJunkSpec.QQ_PACKAGE)

        if (wechatDir != null) {
            progress("微信专清:扫描 Android/data/com.tencent.mm…")
            val micro = SafWalker.childDir(resolver, treeUri, wechatDir.docId, "MicroMsg")
            // Within com.tencent.mm, only MicroMsg is examined.
            if (micro != null) scanSafMicroMsg(collector, treeUri, micro.docId)
        }
        if (qqDir != null) {
            progress("QQ 专清:扫描 Android/data/com.tencent.mobileqq…")
            SafWalker.childDir(resolver, treeUri, qqDir.docId, "MobileQQ")?.let { root ->
                scanSafQQ(collector, treeUri, root.docId)
            }
        }
    }

    private suspend fun scanSafMicroMsg(collector: ScanCollector, treeUri: Uri, microMsgDocId: String) {
        for (sub in SafWalker.children(resolver, treeUri, microMsgDocId)) {
            // Checked between entries, so cancelling the coroutine stops the walk before the next
            // folder.
            coroutineContext.ensureActive()
            if (!sub.isDir) continue
            val cat = TencentJunkSpec.wechatCategory(sub.name)
            // A category name is added as a whole. Otherwise, only 32-character alphanumeric
            // account folders are opened, and only one level deep.
            if (cat != null) {
                addSafCategory(collector, treeUri, sub.docId, "微信", cat, "MicroMsg/${sub.name}")
            } else if (sub.name.length == 32 && sub.name.all { it.isDigit() || it.isLetter() }) {
                for (deep in SafWalker.children(resolver, treeUri, sub.docId)) {
                    coroutineContext.ensureActive()
                    if (!deep.isDir) continue
                    val c2 = TencentJunkSpec.wechatCategory(deep.name) ?: continue
                    addSafCategory(collector, treeUri, deep.docId, "微信", c2, "MicroMsg/${sub.name}/${deep.name}")
                }
            }
        }
    }

    private suspend fun scanSafQQ(collector: ScanCollector, treeUri: Uri, mobileQQDocId: String) {
        for (sub in SafWalker.children(resolver, treeUri, mobileQQDocId)) {
            coroutineContext.ensureActive()
            if (!sub.isDir) continue
            val cat = TencentJunkSpec.qqCategory(sub.name)
            // Unlike WeChat, every unmatched QQ folder is opened one level down, whatever its name
            // looks like.
            if (cat != null) {
                addSafCategory(collector, treeUri, sub.docId, "QQ", cat, "MobileQQ/${sub.name}")
            } else {
                // 未识别的目录再向下一层按分类收集
                for (deep in SafWalker.children(resolver, treeUri, sub.docId)) {
                    coroutineContext.ensureActive()
                    if (!deep.isDir) continue
                    val c2 = TencentJunkSpec.qqCategory(deep.name) ?: continue
                    addSafCategory(collector, treeUri, deep.docId, "QQ", c2, "MobileQQ/${sub.name}/${deep.name}")
                }
            }
        }
    }

    private fun addSafCategory(
        collector: ScanCollector,
        treeUri: Uri,
        docId: String,
        appLabel: String,
        cat: TencentJunkSpec.Category,
        relPath: String,
    ) {
        // The size walk stops at depth 4 or 15000 entries. When it stops early, complete is false
        // and the byte count is partial.
        val res = SafWalker.dirSize(resolver, treeUri, docId, maxDepth = 4, maxNodes = 15000)
        if (res.bytes <= 0L) return
        collector.add(
            groupId = "${appLabel}_${cat.dirName}",
            title = "$appLabel 专清 · ${cat.label}",
            subtitle = cat.note,
            item = JunkItem(
                label = relPath,
                location = "Android/data/${if (appLabel == "微信") TencentJunkSpec.WECHAT_PACKAGE else TencentJunkSpec.QQ_PACKAGE}/$relPath",
                size = res.bytes,
                note = cat.note + if (res.complete) "" else ";目录过大,为部分统计",
                checkByDefault = cat.safe,
                docUri = SafWalker.docUri(treeUri, docId),
                treeUri = treeUri,
                deleteMode = DeleteMode.CHILDREN,
            ),
        )
    }

    // endregion
}
