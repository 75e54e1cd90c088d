/*
 * Tests the name, type and size rules that the scanners sort shared storage, chat app folders and
 * popular apps by, along with the byte formatter, the collector that builds result groups and the
 * empty-dir tracker. Each test builds real files and dirs in a fresh TemporaryFolder, so each rule
 * is checked against both a file and a dir, against case and against near-miss names.
 */
package com.landavo.app.engine

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules that the scanners sort shared storage, WeChat/QQ and popular apps by. */
class RulesTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    private fun dir(path: String) = File(tmp.root, path).apply { mkdirs() }
    /**
     * Creates the parent dirs first, then writes the given number of zero bytes.
     */
    private fun file(path: String, bytes: Int = 1) =
        File(tmp.root, path).apply { parentFile.mkdirs(); writeBytes(ByteArray(bytes)) }

    @Test fun directoryNameRulesIgnoreCaseAndRejectFiles() {
        assertTrue(JunkRules.isThumbnailDir(dir("DCIM/.Thumbnails")))
        // A .thumbdata name with a suffix also counts as a thumbnail dir.
        assertTrue(JunkRules.isThumbnailDir(dir(".thumbdata3--1967290299")))
        assertFalse(JunkRules.isThumbnailDir(file("x/.thumbnails")))
        assertTrue(JunkRules.isCacheLikeDirName("WebViewCache"))
        assertTrue(JunkRules.isCacheLikeDirName("caches"))
        // Names must match whole: a cache name with a suffix is rejected.
        assertFalse(JunkRules.isCacheLikeDirName("cache_old"))
        assertTrue(JunkRules.isLogLikeDirName("XLog"))
        assertFalse(JunkRules.isLogLikeDirName("logger"))
        assertTrue(JunkRules.isCrossPlatformJunkDir("LOST.DIR"))
        assertFalse(JunkRules.isCrossPlatformJunkDir("Lost"))
    }

    @Test fun logDirsCountOnlyDirectlyUnderAStorageRoot() {
        val roots = setOf(tmp.root.absolutePath)
        // A log dir counts only when its parent's absolute path is in roots; the same name one
        // level deeper is rejected.
        assertTrue(JunkRules.isLogRootDir(dir("MTKLog"), roots))
        assertFalse(JunkRules.isLogRootDir(dir("Music/mtklog"), roots))
        assertFalse(JunkRules.isLogRootDir(file("aplog"), roots))
    }

    @Test fun fileRulesGoByExtensionOrPrefixAndRejectDirectories() {
        assertTrue(JunkRules.isTempFile(file("a.TMP")))
        // A bare "tmp" has no extension, so it is not a temp file.
        assertFalse(JunkRules.isTempFile(file("tmp")))
        assertFalse(JunkRules.isTempFile(dir("d.temp")))
        assertTrue(JunkRules.isPartialDownload(file("movie.mp4.crdownload")))
        assertTrue(JunkRules.isInstallerFile(file("game.XAPK")))
        assertFalse(JunkRules.isInstallerFile(dir("old.apk")))
        assertTrue(JunkRules.isCrossPlatformJunkFile(file("Thumbs.db")))
        assertTrue(JunkRules.isCrossPlatformJunkFile(file("._photo.jpg")))
        assertFalse(JunkRules.isCrossPlatformJunkFile(dir("._folder")))
        // The trash prefix is case-sensitive, unlike the other names.
        assertTrue(JunkRules.isTrashedFile(file(".Trashed-1700000000-IMG.jpg")))
        assertFalse(JunkRules.isTrashedFile(file(".trashed-1700000000-IMG.jpg")))
    }

    /**
     * LARGE_FILE_BYTES - 1 is rejected and LARGE_FILE_BYTES itself accepted, so the threshold is
     * inclusive.
     */
    @Test fun largeFilesStartAtTheThreshold() {
        val big = File(tmp.root, "big.bin")
        RandomAccessFile(big, "rw").use { it.setLength(JunkRules.LARGE_FILE_BYTES - 1) }
        assertFalse(JunkRules.isLargeFile(big))
        RandomAccessFile(big, "rw").use { it.setLength(JunkRules.LARGE_FILE_BYTES) }
        assertTrue(JunkRules.isLargeFile(big))
    }

    @Test fun corpsesArePackageDirsOfNoInstalledApp() {
        val installed = setOf("com.example.kept")
        assertTrue(JunkRules.isCorpseDir(dir("com.example.gone"), installed))
        assertFalse(JunkRules.isCorpseDir(dir("com.example.kept"), installed))
        // The package-dir check is case-sensitive, and "com." with nothing after the dot is not a
        // package name.
        assertFalse(JunkRules.isCorpseDir(dir("Com.example.gone"), installed))
        assertFalse(JunkRules.isCorpseDir(file("org.example.file"), installed))
        assertFalse(JunkRules.looksLikePackageDir("com."))
    }

    @Test fun tencentCategoriesIgnoreCaseAndMarkUserDataUnsafe() {
        // Lookups ignore case but return the category's own dirName.
        assertEquals("xlog", TencentJunkSpec.wechatCategory("XLOG")?.dirName)
        assertTrue(TencentJunkSpec.wechatCategory("xlog")!!.safe)
        assertEquals("Download", TencentJunkSpec.wechatCategory("download")?.dirName)
        assertFalse(TencentJunkSpec.wechatCategory("image2")!!.safe)
        // A longer name that only starts with a known one does not match.
        assertNull(TencentJunkSpec.wechatCategory("xlog2"))
        assertTrue(TencentJunkSpec.qqCategory("Cache")!!.safe)
        assertFalse(TencentJunkSpec.qqCategory("doc")!!.safe)
        // The QQ table is separate from the WeChat one: a WeChat image name has no QQ category.
        assertNull(TencentJunkSpec.qqCategory("image2"))
    }

    @Test fun popularAppLookups() {
        assertTrue(PopularApps.isCurated("com.tencent.mm"))
        assertTrue(PopularApps.isCurated(PopularApps.TELEGRAM_PACKAGE))
        assertFalse(PopularApps.isCurated("com.example.app"))
        assertEquals("WhatsApp Video", PopularApps.whatsappMediaCategory("whatsapp video")?.dirName)
        assertNull(PopularApps.whatsappMediaCategory("Databases"))
        assertNull(PopularApps.whatsappMediaCategory("Sent"))
        assertEquals("离线视频", PopularApps.OFFLINE_DOWNLOAD_APPS["com.google.android.youtube"])
    }

    /**
     * Bytes print whole below 1024; 1536 / 1024 gives "1.5 KB" with one decimal, while gigabytes
     * take two decimals.
     */
    @Test fun formatBytesSwitchesUnitsAt1024() {
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("1.5 KB", formatBytes(1536))
        assertEquals("1.0 MB", formatBytes(1024L * 1024))
        assertEquals("1.50 GB", formatBytes(1536L * 1024 * 1024))
    }

    /**
     * The first add of an id fixes its title and subtitle, and later adds only append items;
     * groups keep first-seen order. Group b totals 5 + 7 = 12, and all items total 13.
     */
    @Test fun collectorKeepsFirstTitleAndInsertionOrder() {
        val c = ScanCollector()
        c.add("b", "B", "first", JunkItem("b1", "/b1", 5))
        c.add("a", "A", "", JunkItem("a1", "/a1", 1))
        c.add("b", "other", "other", JunkItem("b2", "/b2", 7))
        assertEquals(listOf("b", "a"), c.groups.map { it.id })
        assertEquals("B" to "first", c.groups[0].title to c.groups[0].subtitle)
        assertEquals(listOf("b1", "b2"), c.groups[0].items.map { it.label })
        assertEquals(12L, c.groups[0].totalSize)
        assertEquals(13L, c.totalSize)
    }

    /**
     * The parent and the full dir have children, and the removed dir is taken out after being
     * visited, so only the childless dir remains.
     */
    @Test fun emptyDirTrackerKeepsChildlessDirs() {
        val t = EmptyDirTracker()
        val parent = dir("p")
        val empty = dir("p/empty")
        val full = dir("p/full")
        val removed = dir("removed")
        listOf(parent, empty, full, file("p/full/f"), removed).forEach(t::visit)
        t.remove(removed)
        assertEquals(listOf(empty), t.result())
    }
}
