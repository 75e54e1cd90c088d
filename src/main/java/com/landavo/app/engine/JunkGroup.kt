/*
 * One junk category; totalSize re-sums item sizes on every access.
 */
package com.landavo.app.engine

/** 可清理类别：一组同类垃圾。 */
data class JunkGroup(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val items: List<JunkItem>,
) {
    val totalSize: Long get() = items.sumOf { it.size }
}
