/*
 * Customer record (id, name, phone) serialized with kotlinx serialization.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class CustomerDto(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
)
