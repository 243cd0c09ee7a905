/*
 * Renders the cashier screen from state flows on MainViewModel, so any emission from any of them
 * redraws the whole layout. The top-level function reads the session, sync, pending, review,
 * clock-skew and active-kas values and turns them into stacked warning strips under the header. It
 * then shows either the closed-store view or the step bar plus the content for the current step.
 * Sheets are drawn after the main column in every case except while the catalog is still null. The
 * private helpers only take plain values and callbacks, and every action goes back through the
 * model.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelleria.app.data.Repository
import com.pelleria.app.data.local.KasSessionEntity
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.KasMath
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KLogo
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Sheet
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

import java.util.Locale

/**
 * Layar kasir: header toko + status online/offline, banner sesi/sinkron/jam/kas lintas hari,
 * tampilan toko tertutup bila belum ada kas aktif, langkah 1-4 beserta kontennya, dan seluruh sheet.
 * Katalog yang belum termuat (null) hanya menampilkan latar kosong.
 */
@Composable
fun KasirScreen(model: MainViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, so the screen stops
    // reacting to updates while it is in the background.
    val ui by model.ui.collectAsStateWithLifecycle()
    val session by model.sessionState.collectAsStateWithLifecycle()
    val online by model.online.collectAsStateWithLifecycle()
    val sync by model.syncState.collectAsStateWithLifecycle()
    val pending by model.pendingCount.collectAsStateWithLifecycle()
    val reviewCount by model.reviewCount.collectAsStateWithLifecycle()
    val catalog by model.catalog.collectAsStateWithLifecycle()
    val stock by model.stock.collectAsStateWithLifecycle()
    val activeKas by model.activeKas.collectAsStateWithLifecycle()
    val lastClosedKas by model.lastClosedKas.collectAsStateWithLifecycle()

    // The value is copied into a local because a delegated property cannot be smart-cast; `cat` is
    // non-null from here on and is passed to the steps and sheets.
    val cat = catalog
    if (cat == null) {
        // Returning early also skips the Sheets call at the end, so no sheet can appear until the
        // catalog has loaded.
        Box(Modifier.fillMaxSize().background(KC.bg)); return
    }

    // Children use weight(1f) to give all height left over after the header and strips to the step
    // content or the closed-store view.
    Column(Modifier.fillMaxSize().background(KC.bg)) {
        // === header toko ===
        Header(
            storeName = session.store?.name ?: "",
            logoUrl = session.store?.logoUrl ?: "",
            appLogoUrl = session.appLogoUrl,
            role = session.user?.role ?: "",
            user = session.user?.name ?: "",
            online = online,
            syncing = sync.syncing,
            pending = pending,
            onSync = { model.openSheet(Sheet.Sync) },
            onMenu = { model.openSheet(Sheet.Menu) },
        )

        // === banner reLogin ===
        if (session.authExpired) {
            // The pending count is read at compose time, so the text updates as queued
            // transactions are sent or added.
            Strip("Sesi berakhir. Login ulang agar $pending transaksi bisa terkirim.",
                bg = KC.dangerLt, fg = Color(0xFFA31B1B),
                actionLabel = "Login ulang") { model.reLogin() }
        }
        // === banner sync offline/sending ===
        if (sync.syncing) {
            // Syncing takes precedence: the offline strip appears only when no sync is running, so
            // at most one of these two strips is visible.
            Strip("Mengirim $pending transaksi ke server…", KC.blueLt, KC.blueDk)
        } else if (!online) {
            Strip("📴 Mode offline — transaksi disimpan di perangkat dan dikirim saat internet kembali.",
                KC.warnLt, KC.warnDk)
        }
        // === banner transaksi ditolak server ===
        if (reviewCount > 0) {
            // The action opens the same Sync sheet as the status chip in the header.
            Strip("⚠️ $reviewCount transaksi ditolak server dan perlu ditinjau pemilik toko.",
                KC.warnLt, KC.warnDk, "Lihat") { model.openSheet(Sheet.Sync) }
        }
        // === banner kesalahan jam perangkat ===
        val skew = sync.clockSkewMs
        // The threshold is 300,000 ms (5 minutes) and is exclusive. A skew of -420,000 ms shows "7
        // menit"; 359,999 ms shows "5 menit" because the integer division truncates. A null skew
        // never shows the strip.
        if (skew != null && kotlin.math.abs(skew) > 300_000L) {
            Strip("⏰ Jam perangkat berbeda ±${kotlin.math.abs(skew) / 60_000} menit dari server. Perbaiki di Pengaturan agar waktu transaksi benar.",
                KC.warnLt, KC.warnDk)
        }
        // === banner kas lintas hari (sesi dibuka hari lalu) ===
        val sess = activeKas.session
        if (sess != null) {
            // The day strings from Fmt.serverDate for the open time and the current time are
            // compared. Any mismatch shows the strip, whether the open day is earlier or later.
            val openDay = Fmt.serverDate(sess.openedAtMs)
            if (openDay != Fmt.serverDate(java.lang.System.currentTimeMillis())) {
                Strip("⚠️ Kas dibuka ${Fmt.dmy(openDay)} belum ditutup.", KC.warnLt, KC.warnDk,
                    "Tutup kas") { model.openSheet(Sheet.CloseKas) }
            }
        }

        // === toko tutup → layar Kas terakhir ===
        if (activeKas.loaded && activeKas.session == null) {
            // The closed view needs activeKas.loaded. While the kas state is still loading, the
            // else branch shows the steps even though no session is known yet.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ClosedStoreView(
                    lastClosedKas,
                    checking = ui.kasChecking, online = online,
                    onOpen = { model.setOpenKasPrompt(true) },
                    onReport = { model.showLastKasReport() },
                )
            }
        } else {
            // === langkah 1-4 ===
            StepsBar(ui.step)
            // === konten ===
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Only 1, 2 and 3 are matched explicitly, so any other value, including 0 or
                // anything above 4, shows DoneStep.
                when (ui.step) {
                    1 -> ProductsStep(model, ui, cat, stock)
                    2 -> ReviewStep(model, ui, cat, stock)
                    // The pay and done steps receive the store rather than the catalog and stock.
                    3 -> PayStep(model, ui, session.store)
                    else -> DoneStep(model, ui, session.store)
                }
            }
        }
    }
    // === sheets ===
    Sheets(model, ui, cat, stock, session, online, sync, pending)
}

// --- toko tertutup ---
@Composable
private fun ClosedStoreView(
    lastClosed: KasSessionEntity?, checking: Boolean, online: Boolean,
    onOpen: () -> Unit, onReport: () -> Unit,
) {
    // The vertical scroll lets the card, banners and buttons grow taller than the screen without
    // being cut off.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        KText("🔒", size = 56)
        VSpace(8)
        KText("Toko tertutup", size = 22, weight = FontWeight.ExtraBold, modifier = Modifier.semantics { heading() })
        VSpace(6)
        KText("Masukkan saldo awal untuk membuka kas sebelum memulai transaksi baru.", size = 13,
            color = KC.text2, align = TextAlign.Center)
        VSpace(16)
        // kartu kas terakhir ditutup
        val closedAt = lastClosed?.closedAtMs
        // The card needs both a last closed session and a close time. The local copy of closedAtMs
        // allows the smart cast for Fmt.dmyHm.
        if (lastClosed != null && closedAt != null) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp)) {
                KText("Kas terakhir ditutup", size = 11, color = KC.text3)
                KText(Fmt.dmyHm(closedAt), size = 14, weight = FontWeight.Bold)
                // penutup kosong/blank → nama kasir
                val closedBy = lastClosed.closedBy?.takeIf { it.isNotBlank() } ?: lastClosed.cashier
                KText("oleh $closedBy", size = 12, color = KC.text2)
                // The counted balance, the expected balance and the difference appear only when
                // closingBalance is non-null.
                lastClosed.closingBalance?.let { closing ->
                    VSpace(6)
                    KText("Saldo akhir (hitung fisik) ${Fmt.rp(closing)}", size = 14,
                        weight = FontWeight.ExtraBold, color = KC.primaryDk, mono = true)
                    // If the summary JSON cannot be decoded to a summary, the expected balance and
                    // the difference line are omitted, but the counted balance still shows.
                    val summary = Repository.decodeKasSummary(lastClosed.summaryJson)
                    if (summary != null) {
                        // KasDiffText reads the sign of this result: a negative value is labelled
                        // as a shortfall and a positive one as a surplus.
                        val diff = KasMath.difference(closing, summary.expected)
                        KText("Saldo seharusnya ${Fmt.rp(summary.expected)}", size = 12, color = KC.text2, mono = true)
                        KasDiffText(diff)
                    }
                }
            }
            VSpace(14)
        }
        // This notice only adds information. The open button below is still rendered while the
        // check runs.
        if (checking) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.blueLt).padding(10.dp)) {
                KText("⏳ Memeriksa apakah kas toko ini sudah dibuka di perangkat lain…", size = 12, color = KC.blueDk)
            }
            VSpace(10)
        }
        // The button only calls onOpen, which the caller wires to setOpenKasPrompt(true). It is
        // shown whether or not the app is online or checking.
        KButton("Buka kas", onOpen, Modifier.fillMaxWidth(), color = KC.primary, size = 15, padV = 14)
        // This depends only on summaryJson being non-null, so the button can appear even when the
        // card above is hidden or the summary fails to decode.
        if (lastClosed?.summaryJson != null) {
            VSpace(8)
            KButton("📄 Laporan kas terakhir", onReport, Modifier.fillMaxWidth(), outlined = true, padV = 12)
        }
        if (!online) {
            VSpace(12)
            KText("Offline: kas tetap bisa dibuka. Bila kas toko ini ternyata sudah dibuka di perangkat lain, akan digabung saat online.",
                size = 11, color = KC.text3, align = TextAlign.Center)
        }
    }
}

// --- header ---
@Composable
private fun Header(
    storeName: String, logoUrl: String, appLogoUrl: String?, role: String,
    user: String, online: Boolean, syncing: Boolean, pending: Int,
    onSync: () -> Unit, onMenu: () -> Unit,
) {
    // The header has a fixed height of 54dp, so the logo and both text lines are sized to fit
    // inside it.
    Row(Modifier.fillMaxWidth().background(Color.White).height(54.dp).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) keeps the status chip and menu button pinned to the right edge. logoUrl is a
        // non-null String (empty when the store has none), so listOfNotNull only drops a null
        // appLogoUrl.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // Logo: logo toko dulu, lalu logo aplikasi.
            KLogo(listOfNotNull(logoUrl, appLogoUrl), Modifier.height(34.dp).widthIn(max = 84.dp).clip(RoundedCornerShape(6.dp))) {
                KText("K", size = 16, weight = FontWeight.ExtraBold, color = KC.primary)
            }
            HSpace(10)
            // A blank store name, such as the "" fallback used when there is no store, shows
            // "Kakasir".
            Column { KText(storeName.ifBlank { "Kakasir" }, size = 14,
                weight = FontWeight.ExtraBold, maxLines = 1)
                KText("${roleLabel(role)} · $user", size = 11, color = KC.text3, maxLines = 1) }
        }
        // chip online/offline + badge pending
        StatusChip(online, syncing, pending, onSync)
        HSpace(6)
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).border(1.5.dp, KC.border,
            RoundedCornerShape(9.dp)).clickable(onClick = onMenu), contentAlignment = Alignment.Center) {
            KText("⋮", size = 18, weight = FontWeight.Bold, color = KC.text2)
        }
    }
}

/**
 * Matching uses a Locale.ROOT lowercase copy so it does not depend on the device language, and an
 * empty role shows "Kasir". Unknown roles keep their original text with the first letter
 * uppercased: "supervisor" becomes "Supervisor", and "MANAGER" stays "MANAGER".
 */
private fun roleLabel(r: String): String = when (r.lowercase(Locale.ROOT)) {
    "owner" -> "Owner"; "admin" -> "Admin"; "kasir", "" -> "Kasir"
    else -> r.replaceFirstChar { it.uppercase() }
}

@Composable
private fun StatusChip(online: Boolean, syncing: Boolean, pending: Int, onClick: () -> Unit) {
    // While syncing, the chip never shows offline styling, even when online is false, and it reads
    // "Menyinkronkan" with a blue dot.
    val isOffline = !online && !syncing
    val bg = if (isOffline) KC.warnLt else Color.White
    val border = if (isOffline) KC.warnBorder else KC.border
    val dot = when {
        syncing -> KC.blue
        isOffline -> KC.warn
        else -> KC.primary
    }
    Row(Modifier.clip(RoundedCornerShape(20.dp)).background(bg)
        .border(1.5.dp, border, RoundedCornerShape(20.dp)).clickable(onClick = onClick)
        .padding(horizontal = 11.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        HSpace(6)
        KText(if (syncing) "Menyinkronkan" else if (isOffline) "Offline" else "Online",
            size = 12, weight = FontWeight.Bold, color = if (isOffline) KC.warnDk else KC.text)
        // The pending badge is hidden during a sync. Otherwise it is amber when offline and blue
        // when online.
        if (pending > 0 && !syncing) {
            HSpace(6)
            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (isOffline) KC.warn else KC.blue)
                .padding(horizontal = 6.dp, vertical = 1.dp)) {
                KText("$pending", size = 10, weight = FontWeight.Bold, color = Color.White) }
        }
    }
}

/**
 * The action button swaps the strip colours (fg as background, bg as text) and appears only when
 * actionLabel is non-null; the default onAction does nothing.
 */
@Composable
private fun Strip(text: String, bg: Color, fg: Color, actionLabel: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().background(bg).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KText(text, size = 12, weight = FontWeight.SemiBold, color = fg, modifier = Modifier.weight(1f))
        if (actionLabel != null) {
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(fg)
                .clickable(onClick = onAction).padding(horizontal = 10.dp, vertical = 4.dp)) {
                KText(actionLabel, size = 11, weight = FontWeight.Bold, color = bg) }
        }
    }
}

// --- langkah ---
@Composable
private fun StepsBar(step: Int) {
    val labels = remember { listOf("Produk", "Review", "Bayar", "Selesai") }
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            val n = i + 1
            // Steps are 1-based. For step = 3, Produk and Review show a green ✓, Bayar is blue,
            // and Selesai is grey with "4". Any step above 4 marks all four as done.
            val active = step == n; val done = step > n
            val c = when { active -> KC.blue; done -> KC.primary; else -> KC.border }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(18.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
                    KText(if (done) "✓" else "$n", size = 10, weight = FontWeight.Bold,
                        color = if (active || done) Color.White else KC.text3) }
                HSpace(5)
                KText(label, size = 11, weight = FontWeight.SemiBold,
                    color = if (active) KC.blue else if (done) KC.primary else KC.text3)
            }
            // Connectors go only between items, and weight(1f) splits the leftover width equally
            // among the three of them.
            if (i < labels.lastIndex) Box(Modifier.weight(1f).height(1.5.dp).background(KC.border))
        }
    }
}

/**
 * Zero or a negative timestamp is treated as never synced and shows a dash.
 */
fun lastSyncLabel(ms: Long): String = if (ms <= 0L) "—" else Fmt.hm(ms)

@Composable
internal fun KasDiffText(diff: Double) {
    // Whether a difference counts as none is decided by KasMath.isWithinTolerance. Otherwise the
    // absolute amount is formatted with a label: -15,000 gives "⚠ Kurang " followed by
    // Fmt.rp(15000).
    KText(if (KasMath.isWithinTolerance(diff)) "✓ Selisih tidak ada"
        else (if (diff < 0.0) "⚠ Kurang " else "⚠ Lebih ") + Fmt.rp(kotlin.math.abs(diff)),
        size = 12, weight = FontWeight.SemiBold,
        color = if (KasMath.isWithinTolerance(diff)) KC.primaryDk else KC.warnDk)
}
