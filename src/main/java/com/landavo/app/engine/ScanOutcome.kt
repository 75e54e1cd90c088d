/*
 * Result a scanner returns; by default no SAF grant is needed.
 */
package com.landavo.app.engine

data class ScanOutcome(
    // 需要用户先授权 SAF
    val needSafGrant: Boolean = false,
)
