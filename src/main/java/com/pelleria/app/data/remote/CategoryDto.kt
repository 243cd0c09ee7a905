package com.pelleria.app.data.remote

import kotlinx.serialization.Serializable

/** Kategori produk dari katalog server; only id is required. */
@Serializable
data class CategoryDto(
    val id: Long,
    val name: String = "",
)
