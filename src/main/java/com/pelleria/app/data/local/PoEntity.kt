package com.pelleria.app.data.local

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Most list and count queries filter by storeId, hence the index. status is plain text, and the
 * queries treat picked_up and cancelled as final. In the defaulted columns, an empty string or 0
 * means not set.
 */
@Keep @Entity(tableName = "pos", indices = [Index("storeId")])
data class PoEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val serverId: Long?,
    val poNo: String,
    val userId: Long,
    val cashier: String,
    val status: String,
    val customerName: String,
    val customerPhone: String,
    val pickupDate: String,
    val notes: String,
    val subtotal: Double,
    val uniqueCode: Int,
    val total: Double,
    val dpAmount: Double,
    val dpPaid: Double,
    val remaining: Double,
    val paidTotal: Double,
    val dpMethod: String,
    val finalMethod: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val pickedUpAtMs: Long? = null,
    /** Nomor laporan server. Kosong = belum. */
    @ColumnInfo(defaultValue = "") val invoiceNo: String = "",
    /** Stok sudah dipotong untuk PO ini. */
    @ColumnInfo(defaultValue = "0") val stockDeducted: Boolean = false,
    /** Path lokal foto bukti penyerahan. Kosong = belum ada. */
    @ColumnInfo(defaultValue = "") val pickupProof: String = "",
    /** Nominal diskon. */
    @ColumnInfo(defaultValue = "0") val discount: Double = 0.0,
    /** Kode kupon. Kosong = tanpa kupon. */
    @ColumnInfo(defaultValue = "") val couponCode: String = "",
    /** ID kupon server. 0 = tanpa kupon. */
    @ColumnInfo(defaultValue = "0") val couponId: Long = 0
)
