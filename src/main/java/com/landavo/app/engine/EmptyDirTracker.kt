/*
 * Tracks the directories visited in a walk; visiting any entry drops its parent, so only childless
 * directories remain.
 */
package com.landavo.app.engine

import java.io.File

/**
 * 在一次遍历过程中记录"可能为空"的目录。
 * 访问到一个条目时，它的父目录一定非空，将其移除；
 * 自身不含任何文件、也不含子目录的目录会留在候选集里，即为空目录。
 */
class EmptyDirTracker {
    private val candidates = LinkedHashMap<String, File>()

    fun visit(file: File) {
        // A parent visited after its child is re-added and stays.
        if (file.isDirectory) candidates[file.absolutePath] = file
        file.parentFile?.let { candidates.remove(it.absolutePath) }
    }

    /** 把指定目录从候选中剔除。 */
    fun remove(file: File) {
        candidates.remove(file.absolutePath)
    }

    fun result(): List<File> = candidates.values.toList()
}
