package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.PoItemPush
import com.pelleria.app.data.remote.PoOpPush
import com.pelleria.app.data.remote.PoResult
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoMath
import java.util.concurrent.CancellationException

class SyncManager(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val session: SessionStore,
    private val repo: Repository,
) {
    /**
     * Only an id that passes PoMath.isAppUuid is sent as a reference; otherwise poUuid is null and
     * the server must rely on poId.
     */
    private fun poRefUuid(po: PoEntity): String? =
        po.uuid.takeIf { PoMath.isAppUuid(it) }

    private suspend fun toPoPush(op: PoOpEntity): PoOpPush? {
        // An op whose PO row is gone yields null and is not pushed.
        val po = db.po().get(op.poUuid) ?: return null
        val ts = Fmt.serverTime(op.createdAtMs)
        // An unknown kind also yields null.
        return when (op.kind) {
            "create" -> {
                val slip = readProof(op.proofPath)
                val items = db.po().itemsOf(po.uuid).map {
                    PoItemPush(
                        productId = it.productId,
                        variantId = it.variantId,
                        qty = it.qty,
                        unitPrice = it.price,
                    )
                }
                PoOpPush(
                    op = "create", opUuid = op.uuid, occurredAt = ts,
                    poNo = po.poNo,
                    invoiceNo = po.invoiceNo.takeIf { it.isNotBlank() },
                    customerName = po.customerName,
                    customerPhone = po.customerPhone,
                    pickupDate = po.pickupDate.takeIf { it.isNotEmpty() },
                    notes = po.notes,
                    total = op.amount,
                    paid = op.paid,
                    method = op.method,
                    items = items,
                    uniqueCode = op.uniqueCode,
                    slipBase64 = slip,
                    couponId = po.couponId.takeIf { it > 0 },
                    couponCode = po.couponCode.takeIf { it.isNotBlank() },
                    discount = po.discount.takeIf { it > 0 },
                )
            }
            // Payments use their own method/amount fields, separate from the create fields.
            "pay" -> PoOpPush(
                op = "pay", opUuid = op.uuid, occurredAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
                payMethod = op.method,
                payAmount = op.paid,
                uniqueCode = op.uniqueCode,
                slipBase64 = readProof(op.proofPath),
                couponId = op.couponId.takeIf { it > 0 },
                couponCode = op.couponCode.takeIf { it.isNotBlank() },
                discount = op.couponDiscount.takeIf { it > 0 },
            )
            "pickup" -> PoOpPush(
                op = "pickup", opUuid = op.uuid, occurredAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
                slipBase64 = readProof(op.proofPath),
            )
            "cancel" -> PoOpPush(
                op = "cancel", opUuid = op.uuid, occurredAt = ts,
                poUuid = poRefUuid(po),
                poId = op.serverPoId ?: po.serverId,
            )
            else -> null
        }
    }

    /** Apply the server's PO reference from a synced op: store the server-assigned invoice
     *  and save the server_id / generated po_no. After a synced pickup, deduct stock once
     *  if it has not been deducted yet. */
    private suspend fun applyPoRef(op: PoOpEntity, r: PoResult) {
        // Without a server poId nothing is applied, not even a returned invoice.
        val poId = r.poId ?: return
        val st = r.poNo
        r.invoiceNo?.takeIf { it.isNotBlank() }?.let {
            // Only a create overwrites the invoice via forceInvoice; other kinds go through
            // setInvoice.
            if (op.kind == "create") db.po().forceInvoice(op.poUuid, it)
            else db.po().setInvoice(op.poUuid, it)
        }
        // The po_no is stored only from a create with a non-blank poNo; every other result saves
        // just the server id.
        if (op.kind == "create" && !st.isNullOrBlank()) db.po().setServerRef(op.poUuid, poId, st)
        else db.po().setServerId(op.poUuid, poId)
        // Stock is deducted only for a pickup the server marked synced without an
        // "already_picked_up" warning, and only if the local PO has not been deducted yet.
        if (op.kind == "pickup" && r.status == "synced" && "already_picked_up" !in r.warnings) {
            val po = db.po().get(op.poUuid)
            if (po != null && !po.stockDeducted) db.withTransaction { deductPoStock(op) }
        }
    }

    /** Pulls changed PO rows and customers from the server and applies them locally,
     *  only when PO access is allowed for the session. */
    private suspend fun refreshPoList(storeId: Long) {
        if (!session.state.value.canPo) return
        try {
            val result = api.pullPo(session.poHash())
            if (result is ApiResult.Ok && result.data.changed) {
                val applied = repo.applyPoPull(storeId, result.data.pos, result.data.customers)
                // When the pull cannot be applied, null is stored instead of the new hash, so the
                // next pull does not claim that version is held.
                session.setPoHash(if (applied) result.data.hash else null)
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { /* best-effort */ }
    }

}
