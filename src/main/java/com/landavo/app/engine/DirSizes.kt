/*
 * Computes a File's size: its own length, or the summed lengths of every file beneath a directory,
 * else 0.
 */
package com.landavo.app.engine

import java.io.File

/** 对传统 File 计算递归大小。 */
object DirSizes {
    fun sizeOf(file: File): Long {
        return when {
            file.isFile -> file.length()
            file.isDirectory ->
                runCatching {
                    file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
                }.getOrDefault(0L)
            else -> 0L
        }.coerceAtLeast(0L)
    }
}
