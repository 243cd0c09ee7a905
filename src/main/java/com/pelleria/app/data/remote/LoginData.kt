/*
 * Models the decoded JSON login response: a token plus user, store, store-list and feature data.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if token, user or store is absent; missing expires_at, stores or features take
 * the defaults shown.
 */
@Serializable
data class LoginData(
    val token: String,
    @SerialName("expires_at") val expiresAt: String = "",
    val user: UserInfo,
    val store: StoreSettings,
    val stores: List<StoreRef> = emptyList(),
    val features: Features = Features()
)
