/*
 * Stand-in for the phone's external-storage documents provider (authority
 * com.android.externalstorage.documents), the provider behind the folder picker's tree URIs,
 * which Robolectric does not have. It serves the host's external storage dir: a document id is
 * "primary:" and the path under that dir. Through a tree URI it answers a document's own row or
 * its children's, with the columns asked for, and deletes a document with all it holds; only
 * documents inside the granted tree are reached. A plain ContentProvider, so Robolectric hands it
 * the resolver's queries and calls as they are.
 */
package com.android.externalstorage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileOf(uri)
        val rows = if (uri.lastPathSegment == "children") {
            file.listFiles()?.toList() ?: throw FileNotFoundException(uri.toString())
        } else {
            listOf(file)
        }
        val columns = projection ?: arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
        )
        return MatrixCursor(columns).apply {
            for (f in rows) addRow(columns.map { column(f, it) })
        }
    }

    /** DocumentsContract.deleteDocument comes here; a failure is thrown, as the phone does. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:deleteDocument") return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>("uri") ?: throw IllegalArgumentException("no uri")
        val file = fileOf(uri)
        if (!file.exists() || !file.deleteRecursively()) throw FileNotFoundException(uri.toString())
        return null
    }

    /** The file of a tree URI's document, once it is known to lie inside that tree. */
    private fun fileOf(uri: Uri): File {
        val tree = DocumentsContract.getTreeDocumentId(uri)
        val doc = DocumentsContract.getDocumentId(uri)
        if (doc != tree && !doc.startsWith("$tree/")) throw SecurityException("$doc is outside $tree")
        if (!doc.startsWith(PRIMARY)) throw FileNotFoundException(doc)
        return File(Environment.getExternalStorageDirectory(), doc.removePrefix(PRIMARY))
    }

    private fun column(file: File, name: String): Any? = when (name) {
        Document.COLUMN_DOCUMENT_ID ->
            PRIMARY + file.relativeTo(Environment.getExternalStorageDirectory()).path
        Document.COLUMN_DISPLAY_NAME -> file.name
        Document.COLUMN_MIME_TYPE ->
            if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
        Document.COLUMN_SIZE -> file.length()
        else -> null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?,
    ) = 0

    private companion object {
        const val PRIMARY = "primary:"
    }
}
