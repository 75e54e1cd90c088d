/*
 * Walks each storage root depth-first and hands every entry to classify, which files it into a
 * collector group by the first rule that matches. Directories taken whole are not descended;
 * everything else that is a directory is walked further. Every entry reached is first recorded in
 * an EmptyDirTracker, and entries that classify claims are removed from it again. The empty
 * directories left in the tracker are emitted only after all roots are done. The visited counter
 * and the tracker are instance fields shared by the whole walk.
 */
package com.landavo.app.engine

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 扫描公共存储中的垃圾:
 * - 缩略图缓存
 * - 调试日志目录
 * - 卸载残留
 * - 跨平台残留
 * - 大文件(≥100MB)、回收站残留、下载残留、临时文件、安装包
 * - 空目录
 */
class PublicStorageScanner(
    private val storageRoots: List<File>,
    /** 本机已安装包名 — 用于判断卸载残留。 */
    private val installedPackages: Set<String>,
) : JunkScanner {

    override val id: String = "public_storage"
    override val title: String = "公共存储"

    /**
     * Trailing separators are trimmed so a root written as "/sdcard/" compares equal to the
     * trimmed parent path of its children.
     */
    private val rootPaths = storageRoots.map { it.absolutePath.trimEnd(File.separatorChar) }.toSet()
    private val emptyTracker = EmptyDirTracker()
    /**
     * Counts entries across all roots and only paces progress messages.
     */
    private var visited = 0

    override suspend fun scan(collector: ScanCollector, progress: (String) -> Unit): ScanOutcome =
        withContext(Dispatchers.IO) {
            // Roots are walked one after another, each starting at depth 0.
            for (root in storageRoots) walk(collector, progress, root, 0)
            // 空目录:由遍历时记录的 [emptyTracker] 给出。
            emptyTracker.result().forEach { dir ->
                collector.add(
                    "empty_dirs", "空目录", "没有任何文件的空文件夹",
                    JunkItem(dir.name, dir.absolutePath, 0L, note = "空目录", file = dir),
                )
            }
            // Findings reach the caller through collector; the returned outcome carries only
            // defaults.
            ScanOutcome()
        }

    private suspend fun walk(collector: ScanCollector, progress: (String) -> Unit, dir: File, depth: Int) {
        // A directory at depth 8 is still listed and its children classified, but the recursive
        // call at depth 9 returns at once.
        if (depth > MAX_DEPTH) return
        // A null listing, as for an unreadable directory, ends this branch silently.
        val children = dir.listFiles() ?: return
        for (child in children) {
            // Checked per entry so cancelling the scan stops a long walk promptly.
            currentCoroutineContext().ensureActive()
            // With the pre-increment, the 200th, 400th and later multiples report progress, naming
            // the parent directory.
            if (++visited % 200 == 0) progress("正在扫描:${child.parent}")
            // 跳过存储根下的 Android/ 子树。
            val parentPath = child.parentFile?.absolutePath?.trimEnd(File.separatorChar)
            // Only the Android folder directly under a root is skipped, and it is skipped before
            // tracking, so it is never reported as empty. Android folders deeper down are walked
            // normally.
            if (parentPath != null && parentPath in rootPaths && child.name == "Android") continue

            // Visit must come before classify so every entry is tracked, even those later removed.
            emptyTracker.visit(child)
            // A null parent gives false here, because null is never in rootPaths.
            val handled = classify(collector, child, topRootParent = parentPath in rootPaths)
            if (handled) {
                // Only the whole-directory rules return true, so only those entries are dropped
                // from the tracker and left unwalked.
                emptyTracker.remove(child)   // 已归入明细清单,不再重复报为空目录
            } else if (child.isDirectory) walk(collector, progress, child, depth + 1)
        }
    }

    /** 返回 true 表示该目录已整体收录,不再下钻。 */
    private fun classify(collector: ScanCollector, file: File, topRootParent: Boolean): Boolean {
        // 缩略图缓存目录(整体收录)
        if (JunkRules.isThumbnailDir(file)) {
            addDir(collector, "thumbnails", "缩略图缓存", file, "图片缩略图缓存"); return true
        }
        // 调试日志根目录
        if (JunkRules.isLogRootDir(file, rootPaths)) {
            addDir(collector, "debug_logs", "调试日志目录", file, "系统/平台调试日志"); return true
        }
        // 卸载残留:仅看存储根下的直接子目录
        if (topRootParent && JunkRules.isCorpseDir(file, installedPackages)) {
            addDir(collector, "corpses", "卸载残留", file, "包名样式目录,对应应用未安装"); return true
        }
        // 跨平台残留目录
        if (file.isDirectory && JunkRules.isCrossPlatformJunkDir(file.name)) {
            addDir(collector, "cross_platform", "跨平台残留", file, "数据线/U盘传输写入的系统文件"); return true
        }

        // Directories matching no whole-entry rule return false here and are then walked by the
        // caller.
        if (!file.isFile) return false
        // 大文件
        if (JunkRules.isLargeFile(file)) {
            collector.add("large_files", "大文件(≥100MB)", "不默认勾选,请自行确认是否还需要",
                JunkItem(file.name, file.absolutePath, file.length(), "大文件", false, file))
            // Returning false for a file is harmless, since walk recurses only into directories.
            return false
        }
        // 回收站残留
        if (JunkRules.isTrashedFile(file)) {
            collector.add("trashed", "回收站残留", "被删除后遗留在存储中的文件",
                JunkItem(file.name, file.absolutePath, file.length(), file = file))
            return false
        }
        // 跨平台残留文件
        if (JunkRules.isCrossPlatformJunkFile(file)) {
            collector.add("cross_platform", "跨平台残留", "Windows/Mac 写入的元数据文件",
                JunkItem(file.name, file.absolutePath, file.length(), note = "跨平台残留", file = file))
            return false
        }
        // 未完成的下载
        if (JunkRules.isPartialDownload(file)) {
            collector.add("partial_downloads", "下载残留", "浏览器/下载器中断的半截文件",
                JunkItem(file.name, file.absolutePath, file.length(), note = "未完成的下载", file = file))
            return false
        }
        // 临时文件(tmp/temp)
        if (JunkRules.isTempFile(file)) {
            collector.add("temp_files", "临时文件", "tmp/temp 临时文件",
                JunkItem(file.name, file.absolutePath, file.length(), file = file))
            return false
        }
        // 安装包 — 已下载但可能不再需要
        if (JunkRules.isInstallerFile(file)) {
            collector.add("installers", "安装包", "已下载的安装包,确认不再需要后再删",
                JunkItem(file.name, file.absolutePath, file.length(), "安装包", false, file))
            return false
        }
        return false
    }

    /** 整目录计入,尺寸由 DirSizes 计算。 */
    private fun addDir(collector: ScanCollector, groupId: String, title: String, dir: File, note: String) {
        // Directory groups get an empty description, and the item size comes from DirSizes instead
        // of File.length.
        collector.add(groupId, title, "", JunkItem(dir.name, dir.absolutePath, DirSizes.sizeOf(dir), note = note, file = dir))
    }

    private companion object {
        /** 遍历的最大目录深度。 */
        const val MAX_DEPTH = 8
    }
}
