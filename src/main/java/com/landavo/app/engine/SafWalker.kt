/*
 * Lists and measures documents in a SAF tree by querying the tree's provider through a
 * ContentResolver. children is the single query point, and childDir, the folder finders and
 * dirSize all build on it, so a failed query anywhere becomes an empty listing rather than an
 * exception. findCacheDirs and findLogDirs look one level under a package directory and one level
 * inside its "files" folder, returning document IDs with paths relative to the package. dirSize
 * recurses under a depth limit and a total node limit and reports whether it saw everything.
 * docUri turns a document ID into a URI that stays under the same grant.
 */
package com.landavo.app.engine

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Walks SAF document trees through ContentResolver.
 */
object SafWalker {
    /**
     * children reads these columns by index 0 to 3, so their order here must not change.
     */
    private val PROJECTION = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
    )

    private const val MIME_DIR = DocumentsContract.Document.MIME_TYPE_DIR

    /**
     * size is the provider's COLUMN_SIZE, or 0 when that column is null.
     */
    data class Child(val docId: String, val name: String, val isDir: Boolean, val size: Long)

    fun children(resolver: ContentResolver, treeUri: Uri, parentDocId: String): List<Child> =
        runCatching {
            /**
             * Any exception while building the URI or reading the cursor discards the whole list,
             * including rows already read, and the result is empty.
             */
            val uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
            buildList {
                // A null cursor also gives an empty list, and use closes the cursor even if a read
                // throws.
                resolver.query(uri, PROJECTION, null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        val docId = c.getString(0)
                        // A missing display name becomes empty, so name-based checks never match
                        // that entry.
                        val name = c.getString(1) ?: ""
                        // A child counts as a directory only when its MIME type equals the
                        // directory MIME type exactly.
                        val mime = c.getString(2)
                        val size = if (c.isNull(3)) 0L else c.getLong(3)
                        add(Child(docId, name, mime == MIME_DIR, size))
                    }
                }
            }
        }.getOrDefault(emptyList())

    /** Look up a named subdirectory under a parent directory docId; returns null if none. */
    fun childDir(resolver: ContentResolver, treeUri: Uri, parentDocId: String, name: String): Child? =
        children(resolver, treeUri, parentDocId).firstOrNull { it.isDir && it.name == name }

    /**
     * relPath is relative to the package directory, for example "cache" or "files/cache".
     */
    data class CacheDirHit(val docId: String, val relPath: String)

    /**
     * Given a package directory docId, find sub-directories whose names look cache-like,
     * directly under it and inside its files/ subdirectory.
     */
    fun findCacheDirs(resolver: ContentResolver, treeUri: Uri, pkgDocId: String): List<CacheDirHit> {
        val hits = mutableListOf<CacheDirHit>()
        for (c in children(resolver, treeUri, pkgDocId)) {
            if (!c.isDir) continue
            // A folder that matches the cache rule is still checked for the "files" name, so both
            // branches can add hits for the same entry.
            if (JunkRules.isCacheLikeDirName(c.name)) hits += CacheDirHit(c.docId, c.name)
            // inside files/ as well
            if (c.name.equals("files", ignoreCase = true)) {
                // Matching "files" ignores case and costs one extra query. Only its direct
                // children are searched.
                for (sub in children(resolver, treeUri, c.docId)) {
                    if (sub.isDir && JunkRules.isCacheLikeDirName(sub.name)) {
                        hits += CacheDirHit(sub.docId, "files/${sub.name}")
                    }
                }
            }
        }
        return hits
    }

    /**
     * Given a package directory docId, find sub-directories whose names look like
     * log directories, directly under it and inside its files/ subdirectory.
     */
    fun findLogDirs(resolver: ContentResolver, treeUri: Uri, pkgDocId: String): List<CacheDirHit> {
        val hits = mutableListOf<CacheDirHit>()
        for (c in children(resolver, treeUri, pkgDocId)) {
            if (!c.isDir) continue
            // Uses the same scan shape as findCacheDirs, with the log-name rule in place of the
            // cache rule.
            if (JunkRules.isLogLikeDirName(c.name)) hits += CacheDirHit(c.docId, c.name)
            if (c.name.equals("files", ignoreCase = true)) {
                for (sub in children(resolver, treeUri, c.docId)) {
                    if (sub.isDir && JunkRules.isLogLikeDirName(sub.name)) {
                        hits += CacheDirHit(sub.docId, "files/${sub.name}")
                    }
                }
            }
        }
        return hits
    }

    /**
     * complete is false when either limit was hit or the walk threw.
     */
    data class SizeResult(val bytes: Long, val complete: Boolean)

    /**
     * Recursively calculate a directory's total size (max depth maxDepth, capped node count).
     * complete records whether the traversal ran to the end without hitting either limit.
     */
    fun dirSize(
        resolver: ContentResolver,
        treeUri: Uri,
        docId: String,
        maxDepth: Int = 5,
        maxNodes: Int = 20_000,
    ): SizeResult {
        /**
         * The counter is shared by every recursive call, so maxNodes caps entries across the whole
         * tree, not per directory.
         */
        var nodes = 0
        fun walk(docId: String, depth: Int): SizeResult {
            // The root walks at depth 0. With maxDepth 4, a directory reached at depth 5 adds 0
            // bytes and marks the result incomplete, but files inside depth-4 directories are
            // still counted.
            if (depth > maxDepth || nodes >= maxNodes) return SizeResult(0L, false)
            var sum = 0L
            var complete = true
            for (c in children(resolver, treeUri, docId)) {
                if (nodes >= maxNodes) {
                    complete = false
                    break
                }
                // Directories count toward the node limit as well as files.
                nodes++
                if (c.isDir) {
                    val sub = walk(c.docId, depth + 1)
                    sum += sub.bytes
                    complete = complete && sub.complete
                } else {
                    sum += c.size
                }
            }
            return SizeResult(sum, complete)
        }
        /**
         * Any throwable from the recursion yields 0 bytes marked incomplete, not a partial sum.
         */
        return runCatching { walk(docId, 0) }.getOrDefault(SizeResult(0L, false))
    }

    /**
     * The resulting document URI is what the scanner stores as docUri.
     */
    fun docUri(treeUri: Uri, docId: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
}
