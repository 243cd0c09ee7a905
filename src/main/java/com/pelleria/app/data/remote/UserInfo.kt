/*
 * Serializable user record whose absent fields decode to defaults.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing id decodes as 0 and missing text fields as empty strings.
 */
@Serializable
data class UserInfo(
    val id: Long = 0,
    val name: String = "",
    val email: String = "",
    val role: String = ""
)
