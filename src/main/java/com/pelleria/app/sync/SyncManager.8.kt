package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.remote.OpnameItemPush
import com.pelleria.app.data.remote.OpnamePush
import com.pelleria.app.data.remote.OpnameResult
import com.pelleria.app.domain.Fmt

class SyncManager(
    private val db: AppDatabase
) {

    // ---- Opname (batch) ----
    // Builds the push payload for a stored opname from its header and its counted items.
    suspend fun toOpnamePush(o: OpnameEntity): OpnamePush {
        // An opname with no stored items still yields a push with an empty items list.
        val items = db.opname().itemsOf(o.uuid)
        // Only item times go through Fmt.serverTime; createdAt is sent as stored.
        return OpnamePush(
            uuid = o.uuid, tanggal = o.createdAt, notes = o.notes,
            items = items.map { i ->
                OpnameItemPush(
                    produkId = i.productId, varianId = i.variantId, fisik = i.counted,
                    lastSeenAt = Fmt.serverTime(i.countedAtMs)
                )
            }
        )
    }

    // Applies a server result for an opname inside one database transaction.
    suspend fun applyOpnameResult(uuid: String, x: OpnameResult) {
        // Items are read before the transaction opens, so the result is applied against this list,
        // not one re-read inside it.
        val items = db.opname().itemsOf(uuid)
        db.withTransaction {
            applyOpnameResultInTransaction(x, items)
        }
    }

}
