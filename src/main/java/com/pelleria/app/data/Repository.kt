package com.pelleria.app.data

import androidx.room.withTransaction
import com.pelleria.app.data.local.AppDatabase
import com.pelleria.app.data.local.CustomerEntity
import com.pelleria.app.data.local.KasEntryEntity
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.local.OoEntity
import com.pelleria.app.data.local.OoItemEntity
import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.data.local.OpnameEntity
import com.pelleria.app.data.local.OpnameItemEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.OutboxItemEntity
import com.pelleria.app.data.local.PoDao
import com.pelleria.app.data.local.PoEntity
import com.pelleria.app.data.local.PoItemEntity
import com.pelleria.app.data.local.PoOpEntity
import com.pelleria.app.data.local.ReturEntity
import com.pelleria.app.data.local.ReturItemEntity
import com.pelleria.app.data.remote.CatalogData
import com.pelleria.app.data.remote.CustomerDto
import com.pelleria.app.data.remote.Jsons
import com.pelleria.app.data.remote.KasCurrentData
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.data.remote.KasLastReport
import com.pelleria.app.data.remote.OoServerDto
import com.pelleria.app.data.remote.PoServerDto
import com.pelleria.app.domain.BundleSel
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.ExternalTotals
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasDuplicates
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasReportSync
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.RefTotal
import com.pelleria.app.domain.ReturLine
import com.pelleria.app.domain.ReturMath
import com.pelleria.app.domain.ReturnedQty
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.builtins.ListSerializer
import java.util.UUID
import kotlin.jvm.internal.Ref

class Repository(internal val db: AppDatabase) {

    internal val poDao: PoDao get() = db.po()

    // ---- katalog ----
    val catalog: Flow<Catalog> = combine(
        combine(
            db.catalog().categories(),
            db.catalog().products(),
            db.catalog().variants(),
        ) { c, p, v -> catalogStage1(c, p, v) },
        combine(
            db.catalog().groups(),
            db.catalog().pool(),
            db.catalog().coupons(),
        ) { g, po, cp -> catalogStage2(g, po, cp) },
    ) { stage1, stage2 -> buildCatalog(stage1, stage2) }

    suspend fun replaceCatalog(d: CatalogData) {
        val e = d.toEntities()
        db.catalog().replaceAll(e.categories, e.products, e.variants, e.groups, e.pool, e.coupons)
    }

    suspend fun clearCatalog() {
        db.catalog().clearAll()
    }

    // ---- transaksi ----
    fun recent(storeId: Long, limit: Int = 50): Flow<List<OutboxEntity>> =
        db.outbox().recent(storeId, limit)

    fun pendingCount(storeId: Long): Flow<Int> = db.outbox().pendingCount(storeId)

    fun reviewCount(storeId: Long): Flow<Int> = db.outbox().reviewCount(storeId)

    /** unitsId → qty reservasi dari penjualan, retur, opname, PO dan pesanan online yang belum terkirim. */
    fun pendingUnits(storeId: Long): Flow<Map<String, Int>> = combine(
        combine(db.outbox().pendingItems(storeId), db.retur().pendingStockItems(storeId),
            db.opname().pendingItems(storeId)) { a, b, c -> pendingUnitsTriple(a, b, c) },
        db.po().pendingPickupItems(storeId), db.oo().pendingCompleteItems(storeId)) { a, b, c ->
        pendingUnitsStock(a, b, c)
    }

    suspend fun saveTransaction(t: OutboxEntity, items: List<OutboxItemEntity>) {
        db.withTransaction {
            db.outbox().insertTrx(t)
            db.outbox().insertItems(items)
            // The customer is saved in the same transaction as the sale, so a rolled-back sale
            // leaves no customer row.
            if (t.customerName.isNotBlank() || t.customerPhone.isNotBlank()) {
                saveCustomerLocal(t.storeId, t.customerName, t.customerPhone)
            }
        }
    }

    suspend fun itemsOf(uuid: String): List<OutboxItemEntity> = db.outbox().itemsOf(uuid)

    // ---- opname stok ----
    fun opnamePendingCount(storeId: Long): Flow<Int> = db.opname().pendingCount(storeId)
    fun opnameReviewCount(storeId: Long): Flow<Int> = db.opname().reviewCount(storeId)
    fun recentOpname(storeId: Long, limit: Int = 20): Flow<List<OpnameEntity>> =
        db.opname().recent(storeId, limit)

    suspend fun saveOpname(o: OpnameEntity, items: List<OpnameItemEntity>) {
        db.withTransaction { db.opname().insert(o); db.opname().insertItems(items) }
    }

    // ---- retur ----
    fun returPendingCount(storeId: Long): Flow<Int> = db.retur().pendingCount(storeId)
    fun returReviewCount(storeId: Long): Flow<Int> = db.retur().reviewCount(storeId)
    fun recentRetur(storeId: Long, limit: Int = 30): Flow<List<ReturEntity>> =
        db.retur().recent(storeId, limit)

    /** Cari nota penjualan dalam 30 hari terakhir (offline). */
    fun salesForRetur(storeId: Long, query: String, nowMs: Long): Flow<List<OutboxEntity>> =
        db.outbox().searchSales(storeId, "%${query.trim()}%", nowMs - 30L * 24 * 60 * 60 * 1000)

    /** Baris barang sebuah nota beserta sisa yang masih boleh diretur. Qty yang sudah
     *  diretur digabung dari data server, retur lokal, dan retur lokal yang belum terkirim
     *  lewat [ReturMath.combineReturned]. */
    suspend fun returnable(saleUuid: String, server: List<ReturnedQty>? = null): List<ReturLine> {
        val items = db.outbox().itemsOf(saleUuid)
        val local = db.retur().returnedQty(saleUuid)
        val pending = db.retur().returnedQtyPending(saleUuid) // belum terkirim
        return ReturMath.lines(items, ReturMath.combineReturned(server, local, pending))
    }

    fun returTotals(storeId: Long): Flow<List<RefTotal>> = db.retur().totalsByRef(storeId)

    suspend fun saveRetur(r: ReturEntity, items: List<ReturItemEntity>) {
        db.withTransaction { db.retur().insert(r); db.retur().insertItems(items) }
    }

    // ---- kas (offline-first, sinkron) ----
    fun activeKas(storeId: Long): Flow<KasSessionEntity?> = db.kas().active(storeId)
    fun lastClosedKas(storeId: Long): Flow<KasSessionEntity?> = db.kas().lastClosed(storeId)
    fun kasEntries(sessionUuid: String): Flow<List<KasEntryEntity>> = db.kas().entries(sessionUuid)
    fun kasDirtyCount(storeId: Long): Flow<Int> = db.kas().dirtyCount(storeId)

    /**
     * Ringkasan sesi yang BELUM ditutup, dihitung langsung dari data lokal. Transaksi baru
     * (penjualan/retur) langsung memperbarui ringkasan di layar.
     *
     * [ext] snapshot total eksternal dari server yang ikut diterapkan bila ada.
     */
    fun liveKasSummary(
        s: KasSessionEntity,
        ext: Flow<KasExtSnapshot?>,
    ): Flow<KasSummary> {
        // An upper bound of Long.MAX_VALUE makes every sale, retur or receipt recorded after
        // opening update the summary while it is open.
        val entries = db.kas().entries(s.uuid)
        // Omzet = penjualan + pelunasan pesanan online (per metode).
        val sales = combine(
            db.outbox().salesByMethod(s.storeId, s.openedAtMs, Long.MAX_VALUE),
            db.oo().receiptsByMethod(s.storeId, s.openedAtMs, Long.MAX_VALUE),
        ) { a, b -> mergeKasTotals(a, b) }
        // Retur per metode, snapshot eksternal, dan pelunasan PO.
        return combine(
            entries, sales,
            db.retur().byMethod(s.storeId, s.openedAtMs, Long.MAX_VALUE),
            ext,
            db.po().receiptsByMethod(s.storeId, s.openedAtMs, Long.MAX_VALUE),
        ) { es, tot, retur, snap, poTot ->
            // With no external snapshot the local summary is shown unchanged.
            liveKasSummary(s, es, tot, retur, snap, poTot)
        }
    }

    suspend fun openKas(storeId: Long, userId: Long, cashier: String,
                        opening: Double, notes: String?, nowMs: Long): KasSessionEntity {
        // A new session starts at rev 1 with dirty = true, so the next sync sends it. It has no
        // server ID until the server assigns one.
        val e = KasSessionEntity(
            uuid = UUID.randomUUID().toString(), storeId = storeId, userId = userId, cashier = cashier,
            openedAtMs = nowMs, openingBalance = opening, openingNotes = notes ?: "",
            status = "OPEN", closedAtMs = null, closingBalance = null, closingNotes = null,
            summaryJson = null, rev = 1, dirty = true, serverSessionId = null, null, null,
        )
        db.kas().insertSession(e)
        return e
    }

    suspend fun addKasEntry(sessionUuid: String, type: String, amount: Double,
                            category: String, notes: String, nowMs: Long) {
        db.withTransaction {
            // A missing or non-OPEN session makes this a silent no-op: no entry is stored and rev
            // is not bumped.
            val s = db.kas().get(sessionUuid) ?: return@withTransaction
            if (s.status != "OPEN") return@withTransaction
            db.kas().insertEntry(KasEntryEntity(UUID.randomUUID().toString(), sessionUuid,
                type, amount, category, notes, nowMs))
            // The rev bump happens in the same transaction as the insert, so an entry never exists
            // without its session being marked for sync.
            db.kas().updateSession(s.copy(rev = s.rev + 1, dirty = true)) // antre sinkron
        }
    }

    suspend fun closeKas(
        sessionUuid: String, closing: Double, notes: String?, nowMs: Long,
        ext: ExternalTotals? = null, extCheckedAtMs: Long = 0L, markDirty: Boolean = true,
        closedBy: String? = null, freezeSummary: Boolean = true,
    ): KasSessionEntity? = db.withTransaction {
        // The result is null when the session is missing or no longer OPEN, and nothing is written
        // in that case.
        val s = db.kas().get(sessionUuid) ?: return@withTransaction null
        if (s.status != "OPEN") return@withTransaction null
        // Everything is computed inside the transaction, so the frozen summary matches the rows as
        // they stand at close. The range ends at nowMs, while liveKasSummary leaves it open.
        val es = db.kas().entriesOnce(sessionUuid)
        // Omzet (selisih) = penjualan + pelunasan PO pada toko & rentang sesi ini.
        val sales = PoMath.mergeTotals(db.outbox().salesByMethodOnce(s.storeId, s.openedAtMs, nowMs),
            db.po().receiptsByMethodOnce(s.storeId, s.openedAtMs, nowMs))
        // + pelunasan pesanan online.
        val mixed = PoMath.mergeTotals(sales,
            db.oo().receiptsByMethodOnce(s.storeId, s.openedAtMs, nowMs))
        // Uang keluar dari retur pada rentang yang sama (per metode).
        val retur = db.retur().byMethodOnce(s.storeId, s.openedAtMs, nowMs)
        // The omzet is sales plus PO receipts plus online order receipts. This matches what
        // liveKasSummary shows before close.
        val snap = KasMath.summarize(s.openingBalance, mixed, es, retur)
        // ext is applied only when given, and extCheckedAtMs is used only in that case.
        val finalSnap = if (ext != null) KasMath.withExternal(snap, ext, extCheckedAtMs) else snap
        val closed = s.copy(
            status = "CLOSED", closedAtMs = nowMs, closingBalance = closing,
            closingNotes = notes,
            // ringkasan hanya dibekukan bila diminta
            summaryJson = if (freezeSummary) Jsons.json.encodeToString(KasSummary.serializer(), finalSnap) else null,
            rev = s.rev + 1,
            dirty = markDirty, closedBy = closedBy,
        )
        // The closed row is written before the others are handled. openOthers excludes s.uuid in
        // any case.
        db.kas().updateSession(closed)
        // Satu kas per toko: sesi lain yang masih terbuka di toko ini ditutup otomatis.
        db.kas().openOthers(s.storeId, s.uuid).forEach { other ->
            db.kas().updateSession(other.copy(
                status = "CLOSED",
                closedAtMs = KasDuplicates.closeTimeFor(other.openedAtMs, nowMs),
                // Ditutup dengan closing = opening.
                closingBalance = other.openingBalance,
                closingNotes = "Ditutup otomatis: sesi ganda (satu kas per toko)",
                summaryJson = null, rev = other.rev + 1, dirty = true, closedBy = "otomatis",
            ))
        }
        closed
    }

    suspend fun kasByUuid(uuid: String): KasSessionEntity? = db.kas().get(uuid)

    /**
     * Terapkan laporan kas sesi tertutup dari server ke cache lokal sesuai keputusan
     * [KasReportSync]. Diabaikan bila UUID kosong, ringkasan tak valid, atau waktu tutup tak terbaca.
     */
    suspend fun applyServerReport(storeId: Long, r: KasLastReport) {
        // The summary must decode before anything is written, so a report with unreadable JSON
        // never replaces a valid local summary.
        if (r.clientUuid.isBlank() || decodeKasSummary(r.summaryJson) == null) return
        val closedAt = Fmt.parseServerTime(r.closedAt) ?: return
        db.withTransaction {
            val s = db.kas().get(r.clientUuid)
            // decide receives null when no local row exists, true when the local row is CLOSED,
            // and false when it is still OPEN.
            when (KasReportSync.decide(s?.let { it.status == "CLOSED" })) {
                KasReportSync.Action.OVERWRITE -> {
                    // The row is written only when summary, closing balance or close time differ,
                    // so repeated pulls of the same report cause no write. The copy keeps the
                    // local rev and dirty values.
                    if (s != null &&
                        !(s.summaryJson == r.summaryJson && s.closingBalance == r.closingBalance &&
                            s.closedAtMs == closedAt)
                    ) {
                        db.kas().updateSession(s.copy(closedAtMs = closedAt, closingBalance = r.closingBalance,
                            closingNotes = r.closingNotes, summaryJson = r.summaryJson,
                            closedBy = r.closedBy?.takeIf { it.isNotBlank() }))
                    }
                }
                KasReportSync.Action.INSERT -> {
                    val cashier = r.openedBy?.takeIf { it.isNotBlank() } ?: "Kasir"
                    // When the open time cannot be parsed it falls back to the close time, giving
                    // a zero-length session.
                    val openedAt = Fmt.parseServerTime(r.openedAt) ?: closedAt
                    // The inserted session has dirty = false because it came from the server, and
                    // userId is 0L. If the UUID already exists, the IGNORE insert leaves that row
                    // unchanged.
                    db.kas().insertSessionIgnore(KasSessionEntity(
                        uuid = r.clientUuid, storeId = storeId, userId = 0L, cashier = cashier,
                        openedAtMs = openedAt, openingBalance = r.openingBalance, openingNotes = "",
                        status = "CLOSED", closedAtMs = closedAt, closingBalance = r.closingBalance,
                        closingNotes = r.closingNotes, summaryJson = r.summaryJson, rev = 1, dirty = false,
                        serverSessionId = null, null, System.currentTimeMillis(),
                        closedBy = r.closedBy?.takeIf { it.isNotBlank() }))
                }
                KasReportSync.Action.SKIP -> Unit
            }
        }
    }

    // ---- adopsi sesi kas dari server (satu kas per toko lintas perangkat) ----
    /**
     * Adopsi sesi KAS TERBUKA DARI SERVER ke cache lokal. No-op bila tak ada sesi terbuka di server,
     * atau bila UUID itu sudah ada dan BUKAN OPEN secara lokal (sudah ditutup → jangan dihidupkan
     * kembali). Bila sesinya sudah OPEN lokal, hanya ID server yang ditautkan bila belum ada.
     * Entri diisi IGNORE (idempoten, tanpa timpa).
     * Return sesinya setelah diadopsi (bisa null bila tak ada / sudah ditutup lokal).
     */
    suspend fun adoptKas(storeId: Long, d: KasCurrentData): KasSessionEntity? {
        val s = d.session ?: return null
        return db.withTransaction {
            // One timestamp serves as the fallback for every unparsable server time in this
            // adoption, and as the value of the last constructor field.
            val now = System.currentTimeMillis()
            val cur = db.kas().get(s.clientUuid)
            if (cur != null && cur.status != "OPEN") return@withTransaction null // sudah ditutup: jangan adopsi
            if (cur == null) {
                db.kas().insertSessionIgnore(KasSessionEntity(
                    uuid = s.clientUuid, storeId = storeId, userId = s.openedById,
                    cashier = s.openedByName?.takeIf { it.isNotBlank() } ?: "Kasir",
                    openedAtMs = Fmt.parseServerTime(s.openedAt) ?: now,
                    openingBalance = s.openingBalance, openingNotes = s.openingNotes,
                    status = "OPEN", closedAtMs = null, closingBalance = null, closingNotes = null,
                    summaryJson = null, rev = 1, dirty = false, serverSessionId = s.serverId, null, now))
            } else if (cur.serverSessionId == null) {
                db.kas().updateSession(cur.copy(serverSessionId = s.serverId)) // tautkan ID server kalau belum
            }
            // Entries whose UUID already exists keep their local values, so adopting the same
            // server data twice adds nothing.
            for (e in d.entries) {
                db.kas().insertEntryIgnore(KasEntryEntity(
                    uuid = e.clientUuid, sessionUuid = s.clientUuid, type = e.type, amount = e.amount,
                    category = e.category, notes = e.notes,
                    createdAtMs = Fmt.parseServerTime(e.createdAt) ?: now))
            }
            // The row is read back instead of built locally because the IGNORE insert may have
            // been skipped, or serverSessionId may have just been linked.
            db.kas().get(s.clientUuid)
        }
    }

    /**
     * GABUNG sesi kas LOKAL [localUuid] KE sesi TERBUKA milik server [d]: sesi server diadopsi,
     * entri lokal dipindahkan ke sesi server, lalu sesi lokal dihapus dan sesi server ditandai
     * untuk sinkron. Return sesinya setelah digabung, null bila [d] tanpa sesi.
     */
    suspend fun mergeKasInto(localUuid: String, storeId: Long, d: KasCurrentData): KasSessionEntity? {
        val srvUuid = d.session?.clientUuid ?: return null
        // Returning early here matters: with equal UUIDs the reparent would be a no-op and the
        // delete below would remove the very session being merged into.
        if (srvUuid == localUuid) return db.kas().get(localUuid)
        return db.withTransaction {
            // Runs inside the outer transaction, so the adoption, the reparent, the delete and the
            // rev bump commit or roll back together.
            adoptKas(storeId, d)                                  // pastikan sesi server (+entri server) ada
            // Entries are moved before the local session row is deleted, so they are never left
            // pointing at a removed session.
            db.kas().reparentEntries(localUuid, srvUuid)          // pindahkan entri lokal ke sesi server
            db.kas().deleteSession(localUuid)                     // buang cangkang lokal
            val cur = db.kas().get(srvUuid) ?: return@withTransaction null
            // Bumping rev and setting dirty queues the merged session for sync, even when adoptKas
            // inserted it with dirty = false.
            val merged = cur.copy(rev = cur.rev + 1, dirty = true) // antre sinkron
            db.kas().updateSession(merged)
            merged
        }
    }

    // ---- inden pesanan (PO) ----
    fun poPendingCount(storeId: Long): Flow<Int> = db.po().pendingCount(storeId)
    fun poReviewCount(storeId: Long): Flow<Int> = db.po().reviewCount(storeId)

    /** Daftar inden beserta penanda antrean (belum terkirim / tinjau). */
    fun poList(storeId: Long): Flow<List<PoListItem>> = combine(
        db.po().recent(storeId, 300),
        db.po().pendingPoUuids(storeId),
        db.po().reviewPoUuids(storeId),
    ) { rows, pendPo, revPo ->
        rows.map { PoListItem(it, it.uuid in pendPo, it.uuid in revPo) }
    }

    fun po(uuid: String): Flow<PoEntity?> = db.po().observe(uuid)
    fun poItems(uuid: String): Flow<List<PoItemEntity>> = db.po().observeItems(uuid)
    fun poOps(uuid: String): Flow<List<PoOpEntity>> = db.po().opsOf(uuid)

    suspend fun poOnce(uuid: String): PoEntity? = db.po().get(uuid)
    suspend fun poItemsOnce(uuid: String): List<PoItemEntity> = db.po().itemsOf(uuid)

    /** Simpan PO baru + operasi `create` antrean. Stok TIDAK disentuh. */
    suspend fun savePoCreate(po: PoEntity, items: List<PoItemEntity>, op: PoOpEntity) {
        db.withTransaction {
            saveCustomerLocal(po.storeId, po.customerName, po.customerPhone)
            db.po().upsert(po)
            db.po().insertItems(items)
            db.po().insertOp(op)
        }
    }

    /** Terapkan perubahan PO + antrekan opnya secara atomik. */
    suspend fun savePoChange(po: PoEntity, op: PoOpEntity) {
        db.withTransaction {
            db.po().update(po)
            db.po().insertOp(op)
        }
    }

    /** Hapus draf PO beserta item & antreannya. Mengembalikan path foto bukti milik PO ini
     *  supaya pemanggil bisa menghapus berkasnya. */
    suspend fun discardPo(uuid: String): List<String> {
        // Proof paths are read before the delete, because once the PO rows are gone they can no
        // longer be looked up.
        val claims = db.po().proofPathsOf(uuid)
        db.withTransaction {
            // Ops and items are deleted before the PO row itself.
            db.po().deleteOpsOf(uuid)
            db.po().deleteItemsOf(uuid)
            db.po().deletePo(uuid)
        }
        return claims
    }

    /**
     * Terapkan pull inden dari server; PO yang masih punya operasi tertunda tidak ditimpa.
     * Return true hanya bila SEMUA diterapkan (tak ada yang ditunda).
     */
    suspend fun applyPoPull(storeId: Long, list: List<PoServerDto>,
                          customers: List<CustomerDto> = emptyList()): Boolean {
        val allApplied = Ref.BooleanRef().apply { element = true }
        val now = System.currentTimeMillis()
        db.withTransaction {
            // Daftar pelanggan dari server ikut disimpan untuk saran nama/telepon.
            // The set is read once inside the transaction. A PO with queued ops keeps its local
            // state, and the false result tells the caller that some data was deferred.
            applyPoPullBlock(customers, this@Repository, storeId, list, allApplied, now)
        }
        return allApplied.element
    }

    fun customers(storeId: Long, query: String): Flow<List<CustomerEntity>> {
        val name = PoMath.likePattern(query)
        val phone = PoMath.normPhone(query)
        // When the query contains no phone digits, normPhone is empty and the name pattern is used
        // for the phone column as well.
        return db.customers().search(storeId, name, if (phone.isNotEmpty()) PoMath.likePattern(phone) else name)
    }

    /** Simpan pelanggan lokal; dilewati bila nama dan telepon sama-sama kosong. */
    internal suspend fun saveCustomerLocal(storeId: Long, name: String, phone: String,
                                          now: Long = System.currentTimeMillis()) {
        val key = PoMath.customerKey(name, phone)
        // An empty key means both name and phone are empty, so nothing is stored.
        if (key.isEmpty()) return
        db.customers().upsert(CustomerEntity(key, storeId, name.trim(), PoMath.normPhone(phone), now))
    }

    // ---- pesanan online (OO) ----

    fun ooPendingCount(storeId: Long): Flow<Int> = db.oo().pendingCount(storeId)
    fun ooReviewCount(storeId: Long): Flow<Int> = db.oo().reviewCount(storeId)

    /** Daftar pesanan online beserta penanda antrean (belum terkirim / tinjau). */
    fun ooList(storeId: Long): Flow<List<OoListItem>> = combine(
        db.oo().recent(storeId),
        db.oo().pendingOrderIds(storeId),
        db.oo().reviewOrderIds(storeId),
    ) { rows, pendIds, revIds ->
        rows.map { OoListItem(it, it.id in pendIds, it.id in revIds) }
    }

    fun oo(id: Long): Flow<OoEntity?> = db.oo().observe(id)
    fun ooItems(id: Long): Flow<List<OoItemEntity>> = db.oo().observeItems(id)
    fun ooOps(id: Long): Flow<List<OoOpEntity>> = db.oo().opsOf(id)
    suspend fun ooItemsOnce(id: Long): List<OoItemEntity> = db.oo().itemsOf(id)

    /** Terapkan perubahan pesanan online + antrekan operasinya secara atomik. */
    suspend fun saveOoChange(o: OoEntity, op: OoOpEntity) {
        db.withTransaction {
            db.oo().update(o)
            db.oo().insertOp(op)
        }
    }

    /**
     * Terapkan pull pesanan online dari server. Pesanan yang masih punya operasi tertunda tidak
     * ditimpa. Return true hanya bila SEMUA pesanan diterapkan.
     */
    suspend fun applyOoPull(storeId: Long, list: List<OoServerDto>): Boolean {
        var allApplied = true
        val now = System.currentTimeMillis()
        db.withTransaction {
            val pending = db.oo().pendingOrderIdsOnce(storeId).toHashSet()
            for (d in list) {
                // An order with queued ops keeps its local state, and the false result reports the
                // skipped orders.
                if (d.id in pending) { allApplied = false; continue } // antrean tetap menang
                val created = Fmt.parseServerTime(d.createdAt) ?: now
                val updated = Fmt.parseServerTime(d.updatedAt) ?: created
                db.oo().upsert(OoEntity(
                    id = d.id, storeId = storeId, orderNo = d.orderNo,
                    customerName = d.customerName, customerPhone = d.customerPhone, customerNote = d.customerNote,
                    paymentMethod = d.paymentMethod?.takeIf { it.isNotBlank() } ?: "cod",
                    subtotal = d.subtotal, discount = d.discount, total = d.total,
                    status = d.status, createdAtMs = created, updatedAtMs = updated))
                db.oo().deleteItemsOf(d.id) // ganti seluruh item pesanan
                db.oo().insertItems(d.items.map {
                    OoItemEntity(orderId = d.id, productId = it.productId, variantId = it.variantId,
                        name = it.name, variantName = it.variantName,
                        qty = it.qty, price = it.price, subtotal = it.subtotal)
                })
            }
        }
        return allApplied
    }

    /** Hapus pesanan online final lebih dari 60 hari. */
    suspend fun purgeOldOo(nowMs: Long) {
        // 60L keeps the math in Long. 60 days is 5,184,000,000 ms.
        val cutoff = nowMs - 60L * 24 * 60 * 60 * 1000
        val ids = db.oo().oldFinal(cutoff)
        if (ids.isEmpty()) return
        db.withTransaction {
            // Children are deleted before the order row. All deletions commit together or not at
            // all.
            purgeOldOo(ids)
        }
    }

    /** Hapus inden final lebih dari 60 hari beserta anak-anaknya. */
    suspend fun purgeOldPo(nowMs: Long) {
        val cutoff = nowMs - 60L * 24 * 60 * 60 * 1000
        val uuids = db.po().oldFinal(cutoff)
        if (uuids.isEmpty()) return
        db.withTransaction {
            // Items and ops go before the PO row itself.
            purgeOldPo(uuids)
        }
    }

    companion object {
        /** null bila kosong atau tidak bisa di-decode. */
        fun decodeKasSummary(json: String?): KasSummary? {
            // Both null and "" return null without attempting a decode.
            if (json.isNullOrEmpty()) return null
            return try {
                Jsons.json.decodeFromString(KasSummary.serializer(), json)
            } catch (e: Exception) {
                null
            }
        }

        /** null bila kosong atau tidak bisa di-decode. */
        fun decodeBundle(json: String?): List<BundleSel>? {
            if (json.isNullOrEmpty()) return null
            return try {
                Jsons.json.decodeFromString(ListSerializer(BundleSel.serializer()), json)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A null list stays null, while an empty list encodes to "[]".
         */
        fun encodeBundle(sel: List<BundleSel>?): String? =
            sel?.let { Jsons.json.encodeToString(ListSerializer(BundleSel.serializer()), it) }
    }
}
