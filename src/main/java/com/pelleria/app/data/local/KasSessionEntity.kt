package com.pelleria.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Shift kasir offline.
 */
@Entity(tableName = "kas_sessions", indices = [Index("storeId", "userId", "status")])
data class KasSessionEntity(
    @PrimaryKey val uuid: String,
    val storeId: Long,
    val userId: Long,
    val cashier: String,
    val openedAtMs: Long,
    val openingBalance: Double,
    val openingNotes: String,
    val status: String,            // OPEN | CLOSED
    val closedAtMs: Long?,
    val closingBalance: Double?,
    val closingNotes: String?,
    val summaryJson: String?,      // ringkasan kalkulasi lokal
    // Antrean sync
    val rev: Int,
    val dirty: Boolean,
    val serverSessionId: Long?,
    val lastError: String?,
    val syncedAtMs: Long?,
    val closedBy: String? = null,
)
