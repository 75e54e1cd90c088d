/*
 * Contract for a scanner that reports one junk category into a shared collector and returns an
 * outcome.
 */
package com.landavo.app.engine

/**
 * 一个垃圾扫描器。每个扫描器只负责识别"某一类"垃圾,
 * 通过 [ScanCollector] 上报发现的项目。
 */
interface JunkScanner {
    val id: String
    val title: String

    /**
     * 执行扫描,把结果写入 [collector]。
     * 实现应定期检查协程是否被取消。
     */
    suspend fun scan(collector: ScanCollector, progress: (current: String) -> Unit): ScanOutcome
}
