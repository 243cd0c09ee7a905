package com.pelleria.app.sync

import androidx.room.withTransaction
import com.pelleria.app.data.Repository
import com.pelleria.app.data.SessionStore
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.data.remote.ApiClient
import com.pelleria.app.data.remote.ApiResult
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.data.remote.ReturItemPush
import com.pelleria.app.data.remote.ReturPush
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasAction
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.KasSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SyncManager(
    val db: AppDatabase,
    private val api: ApiClient,
    private val session: SessionStore,
    private val repo: Repository,
) {
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    /** ReturPush untuk satu retur beserta item-itemnya. */
    private suspend fun toReturPush(r: ReturEntity, refInvoice: String): ReturPush {
        val rid = r.uuid
        return ReturPush(
            clientUuid = r.uuid,
            refInvoiceUuid = r.refUuid,
            refInvoiceNo = refInvoice,
            invoiceNo = r.invoiceNo,
            createdAt = r.createdAt,
            reason = r.reason,
            items = db.retur().itemsOf(rid).map {
                ReturItemPush(it.productId, it.variantId, it.qty, it.price, it.returnToStock, it.name, it.variantName)
            },
        )
    }

    private suspend fun applyLocalRestock(items: List<ReturItemEntity>) {
        // All items are restocked in one transaction, so a failure leaves none of them applied.
        db.withTransaction { restockLocally(items) }
    }

    /**
     * Ambil laporan kas terakhir dari server dan terapkan lewat repo.
     * Best-effort: hasil selain ApiResult.Ok atau tanpa laporan diabaikan.
     */
    private suspend fun refreshKasReport(storeId: Long) {
        val report = (api.kasLastReport() as? ApiResult.Ok)?.data?.report ?: return
        repo.applyServerReport(storeId, report)
    }

    private fun notice(msg: String) { _state.update { it.copy(notice = msg) } }

    fun clearKasNotice() { _state.update { it.copy(notice = null) } }

    /** Cocokkan sesi kas aktif lokal dengan sesi kas yang terbuka di server. */
    private suspend fun syncKasCurrent(storeId: Long) {
        val local = db.kas().activeOnce(storeId)
        // Any non-Ok result ends the sync silently; the local uuid may be null when no session is
        // open.
        val current = (api.kasCurrent(local?.uuid) as? ApiResult.Ok)?.data ?: return

        when (val action = KasSync.decide(local?.uuid, current.session?.clientUuid, current.requested?.status)) {
            KasAction.Nothing -> {
                // Sesi server adalah sesi lokal ini: segarkan dari data server.
                if (local != null && current.session?.clientUuid == local.uuid) {
                    repo.adoptKas(storeId, current)
                }
            }
            KasAction.Adopt -> {
                val adopted = repo.adoptKas(storeId, current)
                if (adopted != null) {
                    notice(
                        "Kas sudah dibuka oleh ${adopted.cashier} sejak ${Fmt.hm(adopted.openedAtMs)} — dilanjutkan." +
                            if (current.othersOpen > 0) " Masih ada ${current.othersOpen} sesi kas terbuka lain di server (sisa data lama/web); tutup lewat web bila tidak dipakai." else ""
                    )
                }
            }
            is KasAction.CloseFromServer -> {
                // Without the server's close request nothing is closed and the rest of this sync
                // step is skipped.
                val req = current.requested ?: return
                // A missing close time, or one that parses to null, falls back to the current
                // device time.
                val closedAtMs = req.closedAt?.let { Fmt.parseServerTime(it) } ?: System.currentTimeMillis()
                // The close came from the server, so it is recorded without queueing a push back
                // to it.
                repo.closeKas(
                    localId = local!!.uuid,
                    closingBalance = req.closingBalance ?: local.openingBalance,
                    closingNotes = req.closingNotes ?: "",
                    closedAtMs = closedAtMs,
                    cameFromServer = false,
                    followedAs = KasDuplicates.followerLabel(req.closingNotes),
                    enqueuePush = false,
                )
                notice("Kas sudah ditutup di perangkat lain.")
                // When thenAdopt is set, the server's open session becomes the local one right
                // after the close.
                if (action.thenAdopt) repo.adoptKas(storeId, current)
            }
            KasAction.MergeIntoServer -> {
                // Gabungkan sesi lokal ke sesi yang sudah terbuka di server.
                val merged = repo.mergeKasInto(local!!.uuid, storeId, current)
                if (merged != null) {
                    notice(
                        "Kas toko ini sudah dibuka oleh ${current.session?.openedByName.orEmpty().ifBlank { "perangkat lain" }}. Kas digabung dan dilanjutkan."
                    )
                }
            }
        }
    }

    /** Ringkasan penjualan + retur dari server sejak sesi kas aktif dibuka. */
    private suspend fun refreshKasExternal(storeId: Long, userId: Long) {
        // A userId of 0 skips the fetch and leaves the snapshot untouched.
        if (userId == 0L) return
        val local = db.kas().activeOnce(storeId)
        // With no active session, any stale snapshot is cleared.
        if (local == null) { session.setKasExt(null); return }
        // Taken before the request, so the snapshot time never runs later than the data it holds.
        val fetchedAt = System.currentTimeMillis()
        val sinceIso = Fmt.serverTime(local.openedAtMs)
        when (val r = api.kasExternal(sinceIso)) {
            is ApiResult.Ok -> {
                val d = r.data
                // The snapshot is tied to this session's uuid.
                session.setKasExt(KasExtSnapshot(local.uuid, fetchedAt, d.sales, d.returs))
            }
            else -> {}
        }
    }

}
