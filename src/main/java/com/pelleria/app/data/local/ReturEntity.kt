package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Retur level-induk. serverInvoice = nomor faktur dari server setelah sync. */
@Entity(tableName = "retur_entity")
data class ReturEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val cashier: String,
    val refUuid: String,
    val refInvoice: String,
    val invoiceNo: String,
    val createdAtMs: Long,
    /** Tanggal retur dalam bentuk teks. */
    val createdAt: String,
    val method: String,
    val total: Double,
    /** Alasan retur. */
    val reason: String,
    /** Status sync retur. */
    val status: String,
    val retry: Int,
    val lastError: String?,
    val serverInvoice: String?,
    val serverTrxId: Long?,
    val warnings: String?,
    /** Waktu sukses sync (ms); NULL bila belum tersinkron. */
    val syncedAtMs: Long?,
)
