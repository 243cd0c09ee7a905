/*
 * Shows the screen that follows a completed payment. It reads the last receipt from the UI state,
 * and the live outbox and sync flows from the view model. Receipt lines come from ReceiptBuilder
 * and are drawn in a monospaced card. The transaction's status, taken from its current outbox row
 * where one exists, drives SyncBadge. Printing, sharing and starting a new transaction are handed
 * to the view model, with a Bluetooth permission request placed before printing when needed.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelleria.app.data.remote.StoreSettings
import com.pelleria.app.print.ReceiptBuilder
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.UiState
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

/**
 * Transaction success screen: shows the local receipt, a sync badge for the
 * transaction's outbox status, and Print / Share buttons.
 */
@Composable
fun DoneStep(vm: MainViewModel, ui: UiState, settings: StoreSettings?) {
    val context = LocalContext.current
    val done = ui.lastReceipt
    val outbox by vm.outbox.collectAsStateWithLifecycle()
    val syncing by vm.syncState.collectAsStateWithLifecycle()
    // With no last receipt there is nothing to show, so an empty full-size box is emitted and the
    // function returns early. The flows are collected before this check, so they stay observed
    // while the screen is empty.
    if (done == null) {
        Box(Modifier.fillMaxSize())
        return
    }
    // Prefer the live outbox row so the badge follows sync progress.
    val trx = outbox.firstOrNull { it.uuid == done.trx.uuid } ?: done.trx

    // The lines are rebuilt only when the settings or the receipt object change. They use done.trx
    // rather than the live outbox row, so a status change redraws the badge without rebuilding the
    // lines.
    val lines = remember(settings, done) {
        ReceiptBuilder.lines(settings, done.trx, done.items)
    }
    // Printing runs as soon as the user grants the permission. A denial does nothing.
    val requestBt = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.printReceipt() }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this scrolling column all the leftover height, so a long receipt
        // scrolls instead of pushing the bottom button off screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(54.dp).clip(CircleShape).background(KC.successLt),
                contentAlignment = Alignment.Center,
            ) { KText("✓", size = 28, weight = FontWeight.Bold, color = KC.primary) }
            VSpace(8)
            KText("Pembayaran berhasil", size = 17, weight = FontWeight.ExtraBold, modifier = Modifier.semantics { heading() })
            VSpace(8)
            SyncBadge(trx.status, syncing.syncing)
            VSpace(14)

            KCard(Modifier.fillMaxWidth(), pad = 16.dp) {
                // An empty line becomes a single space, so a blank separator row still renders as
                // a text line. An align value of 1 centres the line, and any other value aligns it
                // to the start.
                lines.forEach { line ->
                    KText(
                        line.text.ifEmpty { " " },
                        modifier = Modifier.fillMaxWidth(),
                        size = 11,
                        weight = if (line.bold) FontWeight.ExtraBold else FontWeight.Medium,
                        align = if (line.align == 1) TextAlign.Center else TextAlign.Start,
                        mono = true,
                    )
                }
            }
            VSpace(14)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton(
                    "🖨 Cetak",
                    onClick = {
                        if (Build.VERSION.SDK_INT >= 31 && !vm.hasBluetoothPermission()) {
                            requestBt.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        } else vm.printReceipt()
                    },
                    modifier = Modifier.weight(1f),
                    outlined = true,
                )
                KButton(
                    "↗ Bagikan",
                    onClick = {
                        vm.receiptText()?.let { text ->
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            context.startActivity(Intent.createChooser(send, "Bagikan struk"))
                        }
                    },
                    modifier = Modifier.weight(1f),
                    outlined = true,
                )
            }
        }
        // This row sits outside the scrolling column, so the new-transaction button stays pinned
        // at the bottom.
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            KButton(
                "Transaksi baru",
                onClick = { vm.newTransaction() },
                modifier = Modifier.fillMaxWidth(),
                color = KC.primary,
            )
        }
    }
}

@Composable
private fun SyncBadge(status: String, syncing: Boolean) {
    // The branch order sets precedence. A SYNCED or REVIEW status keeps its badge even while a
    // sync is running. Any other status shows the blue sending badge only while syncing is true,
    // and the waiting badge otherwise.
    val (text, bg, fg) = when {
        status == "SYNCED" -> Triple("✓ Tersinkron ke server", KC.successLt, KC.primaryDk)
        status == "REVIEW" -> Triple("⚠ Ditolak server · perlu ditinjau pemilik", KC.warnLt, KC.warnDk)
        syncing -> Triple("⟳ Mengirim ke server…", KC.blueLt, KC.blueDk)
        else -> Triple("⏳ Tersimpan di perangkat · menunggu sinkron", KC.warnLt, KC.warnDk)
    }
    // clip comes before background so the colour is drawn only inside the rounded pill shape.
    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 12.dp, vertical = 6.dp)) {
        KText(text, size = 12, weight = FontWeight.Bold, color = fg)
    }
}
