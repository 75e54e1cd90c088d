/*
 * Deletes scanned junk entries on the IO dispatcher. It uses java.io.File when a file is set,
 * otherwise the Storage Access Framework when both document and tree URIs are present. CHILDREN
 * mode empties a directory but keeps it, and ENTRY removes the entry itself. Failures are returned
 * as false, never thrown.
 */
package com.landavo.app.engine

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 垃圾清理器：按 [JunkItem] 删除对应条目。
 * 支持 File 直接删除和 DocumentsContract 删除两种后端。
 */
class JunkCleaner(context: Context) {

    private val resolver: ContentResolver = context.contentResolver

    /** 删除单个条目，成功返回 true。 */
    suspend fun delete(item: JunkItem): Boolean = withContext(Dispatchers.IO) {
        // Exceptions from either backend are caught here and become false.
        runCatching {
            val file = item.file
            val doc = item.docUri
            val tree = item.treeUri
            if (file != null) {
                deleteFile(file, keepDir = item.deleteMode == DeleteMode.CHILDREN)
            } else if (doc != null && tree != null) {
                when (item.deleteMode) {
                    DeleteMode.CHILDREN -> deleteDocChildren(doc, tree)
                    DeleteMode.ENTRY -> DocumentsContract.deleteDocument(resolver, doc)
                }
            } else false
        }.getOrDefault(false)
    }

    /** @param keepDir true 表示只删目录内容、保留目录本身；任一子项删除失败即返回 false */
    private fun deleteFile(file: File, keepDir: Boolean): Boolean {
        return when {
            !file.isDirectory -> file.delete()
            // deleteRecursively keeps going past failures and returns false if anything could not
            // be deleted.
            !keepDir -> file.deleteRecursively()
            else -> {
                // A null listing from an unreadable or vanished directory counts as success; the
                // first failing child stops the loop.
                file.listFiles()?.forEach { child ->
                    if (!deleteFile(child, keepDir = false)) return false
                }
                true
            }
        }
    }

    /** 删除一个 document 目录下的全部子文档（保留目录本身）。 */
    @Throws(IOException::class)
    private fun deleteDocChildren(docUri: Uri, treeUri: Uri): Boolean {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getDocumentId(docUri)
        )
        // Only document IDs are queried; a null cursor means the children cannot be listed.
        val cursor = resolver.query(
            childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null
        ) ?: return false
        var ok = true
        cursor.use { c ->
            while (c.moveToNext()) {
                val childDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0))
                // A child's failure is recorded but does not stop deletion of the rest.
                if (!runCatching { DocumentsContract.deleteDocument(resolver, childDocUri) }
                        .getOrDefault(false)) ok = false
            }
        }
        return ok
    }
}
