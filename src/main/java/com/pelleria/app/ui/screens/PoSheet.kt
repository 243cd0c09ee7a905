package com.pelleria.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.SessionState
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.PoPayDone
import com.pelleria.app.ui.Toast
import com.pelleria.app.ui.theme.KC
import kotlinx.coroutines.flow.collectLatest

/**
 * Each screen past Home carries the PO uuid so its back and done actions can return to that PO's
 * detail. PayStruk also keeps the payment result to build its receipt.
 */
sealed class PoView {
    data object Home : PoView()
    data object New : PoView()
    data class Detail(val uuid: String) : PoView()
    data class Struk(val uuid: String) : PoView()
    data class Pay(val uuid: String) : PoView()
    data class PayStruk(val done: PoPayDone, val uuid: String) : PoView()
}

@Composable
fun PoSheet(model: MainViewModel, open: Boolean, onDismiss: () -> Unit) {
    // Returning before Sheet drops PoContent from composition, so its remembered view and toast
    // are discarded; reopening always starts at Home with no toast.
    if (!open) return
    Sheet(onDismiss) { PoContent(model, model.catalog.collectAsState().value, model.stock.collectAsState().value, model.sess.collectAsState().value) }
}

@Composable
private fun PoContent(model: MainViewModel, catalog: Catalog, book: StockBook, state: SessionState) {
    var view by remember { mutableStateOf<PoView>(PoView.Home) }
    var toast by remember { mutableStateOf<Toast?>(null) }
    // Keyed on Unit, so this collects for as long as the sheet stays open; each new event replaces
    // the toast on screen.
    LaunchedEffect(Unit) { model.events.collectLatest { toast = it } }
    // Back from a payment screen returns to its PO detail; everything else returns home.
    BackHandler(view != PoView.Home) {
        view = when (val v = view) {
            is PoView.Pay -> PoView.Detail(v.uuid); is PoView.PayStruk -> PoView.Detail(v.uuid); else -> PoView.Home
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            when (val v = view) {
                is PoView.Home -> PoHome(model, { view = PoView.New }, { view = PoView.Detail(it) })
                is PoView.New -> PoNewFlow(model, catalog, book, state.store, { view = PoView.Home }, { view = PoView.Struk(it) })
                is PoView.Detail -> PoDetail(model, v.uuid, { view = PoView.Home }, { view = PoView.Struk(v.uuid) }, { view = PoView.Pay(v.uuid) })
                is PoView.Struk -> PoStrukView(model, v.uuid, { view = PoView.Detail(v.uuid) })
                is PoView.Pay -> PoPayView(model, state, v.uuid, { view = PoView.Detail(v.uuid) }, { view = PoView.PayStruk(it, v.uuid) })
                is PoView.PayStruk -> StrukBox(model, "🧾 Struk Pelunasan", model.poPayLines(v.done), { view = PoView.Detail(v.uuid) }, PoMath.qrCode(v.done.invoiceNo))
            }
        }
        // Placed after the Column in the same Box, so the toast draws over the current screen.
        toast?.let {
            Box(
                Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (it.error) KC.danger else Color(0xEB14142B)).padding(horizontal = 16.dp, vertical = 11.dp)
            ) { KText(it.msg, size = 13, weight = FontWeight.SemiBold, color = Color.White, align = TextAlign.Center) }
        }
    }
}
