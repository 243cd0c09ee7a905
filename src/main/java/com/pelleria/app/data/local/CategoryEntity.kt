package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kategori produk; only active ones are listed, ordered by sortIndex then name. */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val active: Boolean = true,
    val sortIndex: Int = 0,
)
