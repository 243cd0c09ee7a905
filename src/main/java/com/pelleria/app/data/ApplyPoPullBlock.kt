/*
 * Merges pulled server POs into local storage after saving customers. A PO whose UUID is still
 * pending local sync is skipped, and the caller's complete flag is set false; that is the flag's
 * only change here. Other POs are upserted, keeping local-only fields and, where server text is
 * blank, existing values, then their items are replaced.
 */
package com.pelleria.app.data

import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.remote.CustomerDto
import com.pelleria.app.data.remote.PoServerDto
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.PoMath
import kotlin.jvm.internal.Ref

suspend fun applyPoPullBlock(
    customers: List<CustomerDto>, repository: Repository,
    storeId: Long, list: List<PoServerDto>,
    complete: Ref.BooleanRef,
    now: Long,
) {
    for (c in customers) repository.saveCustomerLocal(storeId, c.name, c.phone, now)
    val dao = repository.poDao
    // A snapshot taken once before the loop; the hash set makes each membership check constant
    // time.
    val pending = dao.pendingPoUuidsOnce(storeId).toHashSet()
    for (dto in list) {
        // A blank client UUID falls back to a key built from the server id.
        val uuid = dto.clientUuid.ifBlank { PoMath.serverKey(dto.id) }
        if (uuid in pending) {
            // Jangan timpa PO lokal yang masih menunggu sync; tandai pull belum lengkap.
            complete.element = false
            continue
        }
        // Null parses fall back: createdAt to now, updatedAt to createdAt, so with both blank both
        // stamps equal now.
        val createdAt = Fmt.parseServerTime(dto.createdAt) ?: now
        val updatedAt = Fmt.parseServerTime(dto.updatedAt) ?: createdAt
        val prev = dao.get(uuid) // jangan timpa data lokal saat respons server kosong/parsial
        // userId, uniqueCode and couponId come only from the existing row, so a new PO gets 0. A
        // completed status with a non-blank pickedUpAt becomes picked_up.
        dao.upsert(
            PoEntity(
                uuid = uuid, storeId = storeId, serverId = dto.id, poNo = dto.poNo,
                userId = prev?.userId ?: 0L,
                cashier = dto.kasirName.ifBlank { prev?.cashier ?: "" },
                status = if (dto.status == "completed" && dto.pickedUpAt.isNotBlank()) "picked_up" else dto.status,
                customerName = dto.customerName, customerPhone = dto.customerPhone,
                pickupDate = PoMath.cleanPickup(dto.pickupDate), notes = dto.notes,
                subtotal = dto.subtotal, uniqueCode = prev?.uniqueCode ?: 0, total = dto.total,
                dpAmount = dto.dpAmount, dpPaid = dto.dpPaid, remaining = dto.remaining,
                paidTotal = dto.paidTotal, dpMethod = dto.dpMethod.ifBlank { "cash" },
                finalMethod = dto.finalMethod, createdAtMs = createdAt, updatedAtMs = updatedAt,
                pickedUpAtMs = dto.pickedUpAt.ifBlank { null }?.let { Fmt.parseServerTime(it) },
                invoiceNo = dto.invoiceNo.ifBlank { prev?.invoiceNo ?: "" },
                stockDeducted = dto.stockDeducted,
                pickupProof = dto.pickupProof.ifBlank { prev?.pickupProof ?: "" },
                discount = dto.discount,
                couponCode = dto.couponCode.ifBlank { prev?.couponCode ?: "" },
                couponId = prev?.couponId ?: 0L,
            ),
        )
        // Deleting before inserting replaces the items outright, so an empty dto.items leaves the
        // PO with none.
        dao.deleteItemsOf(uuid)
        dao.insertItems(dto.items.map {
            PoItemEntity(
                poUuid = uuid, productId = it.productId, variantId = it.variantId,
                name = it.productName, variantName = it.variantName,
                price = it.price, qty = it.qty,
            )
        })
    }
}
