package com.pelleria.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.pelleria.app.R
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

@Composable
private fun PoHome(model: MainViewModel, onCreate: () -> Unit, onPoCode: (String) -> Unit) {
    val context = LocalContext.current
    val items by model.poList.collectAsStateWithLifecycle()
    var search by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("all") }
    // Status filter first, then the search text against PO number, customer name or invoice number.
    val filtered = remember(items, search, status) {
        // A blank or whitespace-only search matches every row that passes the status filter.
        val q = search.trim().lowercase()
        items.filter { row ->
            (status == "all" || row.po.status == status) &&
                (q.isEmpty() || row.po.poNo.lowercase().contains(q) ||
                    row.po.customerName.lowercase().contains(q) ||
                    row.po.invoiceNo.lowercase().contains(q))
        }
    }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents?.trim().orEmpty()
        // A cancelled scan gives null contents, which becomes blank here and is ignored.
        if (code.isBlank()) return@rememberLauncherForActivityResult
        // A scan matches a PO by its uuid, its invoice uuid, or its PO number ignoring case. A
        // match opens that PO by its uuid, even when the scanned code was the invoice uuid or PO
        // number.
        val exact = items.firstOrNull { it.po.uuid == code || it.invoice?.uuid == code || it.po.poNo.equals(code, true) }
        // With no match, the code goes into the search box and the status chip is reset to "all",
        // so that chip cannot hide a partial hit.
        if (exact != null) onPoCode(exact.po.uuid) else { status = "all"; search = code }
    }
    // A denied camera permission does nothing, and no scan starts.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startScan(scan)
    }
    // These keys are compared directly with po.status, so they must match the stored status
    // strings exactly. "all" is the only key that turns the status filter off.
    val statuses = listOf("all" to "Semua", "pending" to "🕐 Pending", "dp_paid" to "💰 DP Dibayar", "completed" to "✅ Lunas", "picked_up" to "📦 Diambil", "cancelled" to "❌ Batal")

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KText("🧾 Purchase Order", Modifier.weight(1f), 16, FontWeight.ExtraBold, singleLine = true)
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(KC.bg)
                        .clickable { scanClick(context, camera, scan) },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painterResource(R.drawable.ic_scan_qr),
                        contentDescription = "Scan QR struk PO",
                        modifier = Modifier.size(26.dp)
                    )
                }
                HSpace(8)
                KButton("＋ Buat PO", onCreate, bg = KC.primary, pv = 9, ph = 14, fs = 13)
            }
            VSpace(10)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counts use the full list, so they stay the same when the search text or the
                // status chip changes.
                Stat("Pending", items.count { it.po.status == "pending" }, KC.warn, Modifier.weight(1f))
                Stat("DP Dibayar", items.count { it.po.status == "dp_paid" }, KC.blue, Modifier.weight(1f))
                Stat("Lunas", items.count { it.po.status == "completed" }, KC.primaryDk, Modifier.weight(1f))
                Stat("Diambil", items.count { it.po.status == "picked_up" }, Color(0xFF5B21B6), Modifier.weight(1f))
            }
            VSpace(10)
            KTextField(search, { search = it }, Modifier.fillMaxWidth(), placeholder = "Cari no PO atau nama pelanggan…", fs = 14, bg = KC.bg, pv = 9)
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(statuses, key = { it.first }) { (key, label) ->
                val active = status == key
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (active) KC.primary else KC.bg)
                        .clickable { status = key }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    KText(label, size = 11, weight = FontWeight.SemiBold, color = if (active) Color.White else KC.gray)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message is the only row when nothing matches, because the items call below
            // then adds no rows.
            if (filtered.isEmpty()) item { PoEmptyMessage() }
            // Rows are keyed by PO uuid. LazyColumn throws if two rows share a key, so each uuid
            // must appear only once in the list.
            items(filtered, key = { it.po.uuid }) { PoCard(it, onPoCode) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KButton("🔄 Sinkronkan", model::syncNow, Modifier.weight(1f), outlined = true, pv = 9, fs = 12)
            KButton("🌐 Versi web", { openWebVersion(context) }, Modifier.weight(1f), outlined = true, pv = 9, fs = 12)
        }
    }
}
