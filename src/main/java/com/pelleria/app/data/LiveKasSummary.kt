package com.pelleria.app.data

import com.pelleria.app.data.local.KasEntryEntity
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.data.remote.KasExtSnapshot
import com.pelleria.app.domain.KasMath
import com.pelleria.app.domain.KasSummary
import com.pelleria.app.domain.MethodTotal
import com.pelleria.app.domain.PoMath

/**
 * Ringkasan KAS hidup dari saldo awal sesi, total per metode, dan entri kas.
 * Total eksternal dari [snapshot] hanya dipakai bila snapshot itu milik sesi ini;
 * selain itu ringkasan dasar dikembalikan apa adanya.
 * Murni: dipakai Repository.liveKasSummary.
 */
internal fun liveKasSummary(
    session: KasSessionEntity,
    entries: List<KasEntryEntity>,
    soldUnbundledPo: List<MethodTotal>,
    shippedPo: List<MethodTotal>,
    snapshot: KasExtSnapshot?,
    blackboxSelfRevenue: List<MethodTotal>,
): KasSummary {
    // Blackbox self revenue counts as sales alongside unbundled PO sales; shipped PO totals are
    // passed separately.
    val dasarPenjualan = PoMath.mergeTotals(soldUnbundledPo, blackboxSelfRevenue)
    val dasar = KasMath.summarize(session.openingBalance, dasarPenjualan, entries, shippedPo)
    // A null snapshot, or one from another session, falls back to the local summary so its totals
    // never leak across sessions.
    if (snapshot == null || snapshot.sessionUuid != session.uuid) return dasar
    return KasMath.withExternal(dasar, snapshot.toTotals(), snapshot.fetchedAtMs)
}
