/*
 * Holds one immutable snapshot of login, store, sync-time, printer and permission values; the
 * defaults give a logged-out session with no user, store or printer chosen.
 */
package com.pelleria.app.data

import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.data.remote.UserInfo

/**
 * Being a data class, changes are made with copy and equality compares every field; printerKeep
 * defaults to true, while every can flag defaults to false.
 */
data class SessionState(
    val loggedIn: Boolean = false,
    val user: UserInfo? = null,
    val store: StoreSettings? = null,
    val storeId: Long = 0L,
    val authExpired: Boolean = false,
    val catalogAtMs: Long = 0L,
    val lastSyncMs: Long = 0L,
    val printerAddress: String = "",
    val printerName: String = "",
    val printerKeep: Boolean = true,
    val canRetur: Boolean = false,
    val canOpname: Boolean = false,
    val canPo: Boolean = false,
    val canOo: Boolean = false,
    val appLogoUrl: String = "",
)
