package com.landavo.app.engine

/**
 * 删除模式。
 *  - ENTRY：删除扫描到的这个条目本身（File 或 document）。
 *  - CHILDREN：保留目录本身，只删除它下面的内容。
 */
enum class DeleteMode { ENTRY, CHILDREN }
