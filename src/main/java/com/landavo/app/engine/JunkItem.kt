package com.landavo.app.engine

import android.net.Uri
import java.io.File

/**
 * 一条待清理的垃圾条目。
 *
 * 选择不同的"删除后端"：
 *  - file   != null：直接用 java.io.File 删除。
 *  - docUri != null && treeUri != null：用 Storage Access Framework 删除。
 */
data class JunkItem(
    val label: String,            // 显示名
    val location: String,         // 显示位置
    val size: Long,               // 字节
    val note: String = "",
    val checkByDefault: Boolean = true,
    val file: File? = null,
    val docUri: Uri? = null,
    val treeUri: Uri? = null,
    /** 删除模式：整条删除，还是只删它的子内容（保留目录本身） */
    val deleteMode: DeleteMode = DeleteMode.ENTRY,
)
