package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.remote.PushResult
import com.pelleria.app.data.remote.PushTrx
import kotlin.math.max

class SyncManager(private val db: AppDatabase) {

    /** Tandai transaksi as synced + kurangi stok lokal sesuai item terjual. */
    suspend fun handleResults(batch: List<Pair<OutboxEntity, PushTrx>>, results: List<PushResult>): Int {
        // If a clientUuid repeats in results, the last entry wins.
        val byUuid = results.associateBy { it.clientUuid }
        var applied = 0
        for ((outbox, _) in batch) {
            // With no answer, the entry is retried and not counted.
            val res = byUuid[outbox.uuid] ?: run {
                db.outbox().bumpRetry(outbox.uuid, "Tidak ada jawaban untuk transaksi ini")
                continue
            }
            when (res.status) {
                "synced", "duplicate" -> {
                    // Only "synced" lowers local stock; a "duplicate" is marked synced without
                    // decrementing again and stores no warnings.
                    if (res.status == "synced") {
                        applyLocalDecrement(db.outbox().itemsOf(outbox.uuid))
                    }
                    db.outbox().markSynced(
                        outbox.uuid,
                        res.invoiceNo,
                        res.trxId,
                        warnings = if (res.status == "synced") res.warnings.joinToString("; ").ifEmpty { null } else null,
                        now = System.currentTimeMillis()
                    )
                    applied++
                }
                "rejected" -> {
                    db.outbox().markReview(
                        outbox.uuid,
                        "${res.code}: ${res.message}".take(300)
                    )
                    applied++
                }
                else -> {
                    db.outbox().bumpRetry(
                        outbox.uuid,
                        (res.message.ifBlank { "Gagal sementara di server" }).take(200)
                    )
                }
            }
        }
        return applied
    }

    private suspend fun applyLocalDecrement(items: List<OutboxItemEntity>) {
        // All item decrements commit together or not at all.
        db.withTransaction {
            for (it in items) {
                val prod = if (it.productId != null) db.products().getById(it.productId.toLong()) else null
                // Looks up by productId first, then falls back to getByNameCi on productName;
                // items matching neither are skipped.
                val p = if (prod != null) prod else db.products().getByNameCi(it.productName)
                if (p?.trackStock == true) {
                    // Stock is clamped at zero, e.g. stock 3 minus qty 5 gives 0.
                    val n = max(0, (p.stock - it.qty)).toLong()
                    db.products().setStock(p.id, n)
                }
            }
        }
    }
}
