/*
 * Immutable sync status snapshot; every field defaults to false or null.
 */
package com.pelleria.app.sync

data class SyncState(
    val syncing: Boolean = false,
    val lastError: String? = null,
    val serverReachable: Boolean? = null,
    val clockSkewMs: Long? = null,
    val kasNotice: String? = null,
)
