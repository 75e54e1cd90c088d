/*
 * Formats a byte count in 1024-based units, with one decimal for KB and MB and two for GB.
 */
package com.landavo.app.engine

import java.util.Locale

/** 字节大小 -> 人类可读字符串。 */
fun formatBytes(bytes: Long): String {
    // Negative counts also take this branch.
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return String.format(Locale.CHINA, "%.1f KB", kb)
    val mb = kb / 1024.0
    if (mb < 1024) return String.format(Locale.CHINA, "%.1f MB", mb)
    val gb = mb / 1024.0
    return String.format(Locale.CHINA, "%.2f GB", gb)
}
