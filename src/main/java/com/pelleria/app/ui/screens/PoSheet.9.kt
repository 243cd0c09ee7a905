package com.pelleria.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelleria.app.print.QrMatrix
import com.pelleria.app.print.RLine
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

/**
 * Receipt preview with print, share and done actions. With the default empty code, no QR is shown.
 */
@Composable private fun StrukBox(model: MainViewModel, title: String, lines: List<RLine>,
                         onDone: () -> Unit, code: String = "") {
    val context = LocalContext.current
    // The same text is shown and shared, so the shared receipt matches the preview.
    val poText = model.poText(lines)
    // No QR when the code is blank or cannot be encoded.
    val matrix = remember(code) { if (code.isBlank()) null else runCatching { QrMatrix.modules(code) }.getOrNull() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Padding comes after clickable, so the padded area around the arrow also responds to
            // taps.
            Box(Modifier.clickable(onClick = onDone).padding(top = 4.dp, end = 10.dp, bottom = 4.dp)) {
                KText("←", size = 18, weight = FontWeight.Bold)
            }
            KText(title, size = 16, weight = FontWeight.ExtraBold)
        }
        // weight(1f) gives this box whatever height the header, hint and buttons leave, so the
        // button row stays at the bottom. The scroll sits between the outer 16dp and inner 14dp
        // padding, so only the receipt text scrolls inside the rounded frame.
        Box(Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(16.dp).clip(RoundedCornerShape(12.dp)).background(KC.bg).verticalScroll(rememberScrollState()).padding(14.dp)) {
            Column(Modifier.fillMaxWidth()) {
                KText(poText, mono = true, size = 12)
                if (matrix != null) {
                    VSpace(10)
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { QrPreview(matrix) }
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        KText("Kode: $code", mono = true, size = 12)
                    }
                }
            }
        }
        // The hint depends on matrix, not on code. A non-blank code that fails to encode also
        // shows the missing-invoice message.
        KText(if (matrix != null) "Scan QR ini dari ikon scan di daftar PO untuk membuka PO."
              else "QR belum tersedia: PO ini belum punya nomor invoice.",
            modifier = Modifier.padding(horizontal = 16.dp), size = 11, color = KC.text3)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KButton("🖨 Cetak", { model.printPoLines(lines, code) }, modifier = Modifier.weight(1f),
                primary = true)
            KButton("↗ Bagikan", {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, poText)
                }
                context.startActivity(Intent.createChooser(send, "Bagikan struk"))
            }, modifier = Modifier.weight(1f), primary = true)
            KButton("Selesai", onDone, modifier = Modifier.weight(1f))
        }
    }
}
