/*
 * Holds the name, extension and size tests that scanners apply to paths on shared storage to sort
 * them into junk categories. Every test is a stateless predicate over a File or a name. Most names
 * are lowercased with Locale.ROOT before a set lookup, but the package-directory regex and the
 * trash prefixes are case-sensitive. Directory tests reject non-directories first. Several file
 * tests only exclude directories, so a path that does not exist can still match by its name alone.
 */
package com.landavo.app.engine

import java.io.File
import java.util.Locale

/**
 * 垃圾识别规则集合。
 */
object JunkRules {

    /** 大文件阈值:100 MB */
    const val LARGE_FILE_BYTES: Long = 100L * 1024 * 1024

    /**
     * 存储根下的保留目录名。
     */
    val RESERVED_TOP_LEVEL: Set<String> = setOf(
        "Android", "DCIM", "Download", "Documents", "Movies", "Music",
        "Pictures", "Notifications", "Ringtones", "Alarms", "Podcasts",
        "Recordings", "MIUI", "tencent", "backups", "backup", "bluetooth"
    )

    /** 根目录下视为系统日志残留的目录名(小写比较) */
    private val LOG_ROOT_DIR_NAMES = setOf(
        "mtklog", "alog", "blog", "aplog", "debug_log", "kmsgdmp", "logs"
    )

    /** 缩略图缓存目录名(小写比较) */
    private val THUMBNAIL_DIR_NAMES = setOf(".thumbnails", "thumbnails", ".thumb")

    /** 反向域名风格的包名目录,用于识别卸载残留 */
    private val PACKAGE_DIR_REGEX = Regex(
        "^(com|org|cn|net|io|de|fr|uk|me|tv|app|dev|hk|jp|kr)\\.[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*$"
    )

    /**
     * The name must start with one of the listed lowercase labels, followed by one or more
     * dot-separated segments of ASCII letters, digits or underscores. For example, "com.example"
     * matches, while "Com.example" and "com." do not.
     */
    fun looksLikePackageDir(name: String): Boolean = PACKAGE_DIR_REGEX.matches(name)

    /** 缩略图缓存目录 */
    fun isThumbnailDir(file: File): Boolean {
        if (!file.isDirectory) return false
        val n = file.name.lowercase(Locale.ROOT)
        // The prefix check accepts any name that begins with ".thumbdata3", whatever follows it.
        return n in THUMBNAIL_DIR_NAMES || n.startsWith(".thumbdata3")
    }

    /** 根目录下的系统日志目录(必须位于存储根) */
    fun isLogRootDir(file: File, storageRootPaths: Set<String>): Boolean {
        if (!file.isDirectory) return false
        if (file.name.lowercase(Locale.ROOT) !in LOG_ROOT_DIR_NAMES) return false
        // Trailing separators are trimmed so the path compares equal to roots stored without one,
        // and a file with no parent returns false. The check is an exact string match, so
        // storageRootPaths must hold trimmed absolute paths.
        val parent = file.parentFile?.absolutePath?.trimEnd(File.separatorChar) ?: return false
        return parent in storageRootPaths
    }

    /** 临时文件后缀 */
    fun isTempFile(file: File): Boolean {
        if (file.isDirectory) return false
        // The extension is the text after the last dot, so "a.TMP" matches but a bare "tmp" with
        // no dot does not.
        return file.extension.lowercase(Locale.ROOT) in setOf("tmp", "temp")
    }

    /**
     * 通用"缓存/日志/回收站"目录名与垃圾文件名(小写比较)。
     */
    private val CACHE_DIR_NAMES = setOf("cache", ".cache", "caches")
    private val LOG_DIR_NAMES = setOf("log", "logs", "xlog", "logfiles", ".log")
    private val JUNK_DIR_NAMES = setOf(
        "lost.dir", "lost+found", ".trashes", ".spotlight-v100",
        ".fseventsd", ".temporaryitems", ".trash"
    )
    private val JUNK_FILE_NAMES = setOf("thumbs.db", "desktop.ini", ".ds_store")

    /** name 是否是缓存类目录(含以 "cache" 结尾的名字,如 wxacache) */
    fun isCacheLikeDirName(name: String): Boolean {
        val n = name.lowercase(Locale.ROOT)
        // endsWith already covers "cache" and ".cache", so the set lookup only adds "caches". For
        // example, "webviewcache" matches, but "cache_old" does not.
        return n in CACHE_DIR_NAMES || n.endsWith("cache")
    }

    fun isLogLikeDirName(name: String): Boolean {
        return name.lowercase(Locale.ROOT) in LOG_DIR_NAMES
    }

    /** 跨平台系统/回收站垃圾目录(macOS/Windows/回收站) */
    fun isCrossPlatformJunkDir(name: String): Boolean {
        return name.lowercase(Locale.ROOT) in JUNK_DIR_NAMES
    }

    /** 跨平台系统垃圾文件(Thumbs.db / desktop.ini / ._* / .DS_Store) */
    fun isCrossPlatformJunkFile(file: File): Boolean {
        if (!file.isFile) return false
        val n = file.name.lowercase(Locale.ROOT)
        // Any file whose name starts with "._" counts, whatever its length.
        return n in JUNK_FILE_NAMES || n.startsWith("._")
    }

    /** 未完成下载文件后缀 */
    fun isPartialDownload(file: File): Boolean {
        if (file.isDirectory) return false
        return file.extension.lowercase(Locale.ROOT) in setOf("crdownload", "download", "part", "partial")
    }

    /** 大文件(单文件 >= 阈值;本身就是文件,不递归进目录) */
    fun isLargeFile(file: File): Boolean = file.isFile && file.length() >= LARGE_FILE_BYTES

    /** 安装包 */
    fun isInstallerFile(file: File): Boolean {
        if (file.isDirectory) return false
        return file.extension.lowercase(Locale.ROOT) in setOf("apk", "apks", "xapk")
    }

    /**
     * 回收站残留文件:文件名以 .Trashed- 或 .Trash- 开头。
     */
    fun isTrashedFile(file: File): Boolean {
        if (file.isDirectory) return false
        // Unlike the other name tests, this prefix check is case-sensitive.
        return file.name.startsWith(".Trashed-") || file.name.startsWith(".Trash-")
    }

    /** 卸载残留目录:反向域名风格且没有对应的已安装包 */
    fun isCorpseDir(file: File, installedPackages: Set<String>): Boolean {
        if (!file.isDirectory) return false
        if (!looksLikePackageDir(file.name)) return false
        // The lookup in installedPackages is exact and case-sensitive. An empty set makes every
        // package-style directory a corpse.
        return file.name !in installedPackages
    }
}
