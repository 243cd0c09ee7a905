/*
 * Store id, name and slug, whose defaults fill any key missing when decoding.
 */
package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StoreRef(
    val id: Long = 0,
    val name: String = "",
    val slug: String = ""
)
