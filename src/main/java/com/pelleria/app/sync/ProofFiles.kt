package com.pelleria.app.sync

import com.pelleria.app.data.local.OoOpEntity
import com.pelleria.app.data.local.OutboxEntity
import com.pelleria.app.data.local.PoOpEntity
import java.io.File

// Pembersihan berkas foto bukti yang sudah melewati masa retensi (dipanggil dari
// SyncManager.purgeOld di dispatcher IO, sebelum path/barisnya dihapus dari database).

/** Hapus berkas foto bukti op pesanan online. */
internal fun purgeOoProofFiles(ops: List<OoOpEntity>) = deleteProofFiles(ops.map { it.proofPath })

/** Hapus berkas foto bukti op PO. */
internal fun purgePoProofFiles(ops: List<PoOpEntity>) = deleteProofFiles(ops.map { it.proofPath })

/** Hapus berkas foto bukti transaksi outbox. */
internal fun purgeOutboxFiles(rows: List<OutboxEntity>) = deleteProofFiles(rows.map { it.proofPath })

/** Berkas yang sudah tidak ada dilewati; path kosong berarti tanpa foto. */
private fun deleteProofFiles(paths: List<String?>) {
    for (p in paths) {
        if (p.isNullOrEmpty()) continue
        val f = File(p)
        if (f.exists()) f.delete()
    }
}
