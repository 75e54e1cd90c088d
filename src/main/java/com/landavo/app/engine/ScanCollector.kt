/*
 * Gathers junk items from all scanners into groups keyed by id. Groups stay in the order they were
 * first added, and items stay in the order they were added within each group. The group list is
 * rebuilt on every read.
 */
package com.landavo.app.engine

/** 扫描器统一收集结果,按分组保留插入顺序 */
class ScanCollector {
    private val titles = LinkedHashMap<String, Pair<String, String>>() // groupId -> title,subtitle
    private val items = LinkedHashMap<String, MutableList<JunkItem>>()

    fun add(groupId: String, title: String, subtitle: String, item: JunkItem) {
        // The first title and subtitle given for a groupId are kept. Later calls with different
        // text for the same id only add the item.
        titles.getOrPut(groupId) { title to subtitle }
        items.getOrPut(groupId) { mutableListOf() }.add(item)
    }

    val groups: List<JunkGroup>
        get() = titles.map { (gid, ts) ->
            JunkGroup(gid, ts.first, ts.second, items[gid].orEmpty())
        }

    val totalSize: Long
        get() {
            var total = 0L
            // Each pass reads groups, which is rebuilt fresh, so the sum covers every item added
            // up to this call.
            for (group in groups) total += group.totalSize
            return total
        }
}
