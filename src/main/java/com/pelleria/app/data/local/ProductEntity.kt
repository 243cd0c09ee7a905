package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Produk. stock double, price rupiah (Double).
 * hasVariants = produk punya varian, isBundle = produk berupa bundle.
 */
@Entity(
    tableName = "products",
    indices = [Index("barcode"), Index("categoryId"), Index("name")],
)
/**
 * Indexes on barcode, categoryId and name back lookups by those columns; stock and minStock are
 * Double, so fractional quantities fit.
 */
data class ProductEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val price: Double,
    val stock: Double,
    val emoji: String?,
    val imageUrl: String?,
    val unit: String?,
    val barcode: String?,
    val minStock: Double,
    val categoryId: Long?,
    val hasVariants: Boolean,
    val isBundle: Boolean,
    /** URL gambar penuh produk; NULL = produk tanpa gambar. */
    val fullImageUrl: String? = null,
)
