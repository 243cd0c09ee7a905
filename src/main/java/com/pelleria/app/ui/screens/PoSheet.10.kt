package com.pelleria.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelleria.app.data.PoListItem
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.Toast
import com.pelleria.app.ui.theme.KC

// ─── Komponen: QR bitmap ──────────────────────────────────────────────────────

@Composable
private fun QrPreview(matrix: Array<BooleanArray>, side: Dp = 150.dp) {
    // The white fill paints the quiet zone and light modules white whatever the theme, so dark
    // modules keep their contrast.
    Canvas(Modifier.size(side).background(Color.White)) {
        // two-module quiet zone on every side
        val quiet = 2
        // One module's width includes a two-module quiet zone on each side: a 21×21 matrix on a
        // 400 px canvas gives 400 / 25 = 16 px per module. The height is assumed equal to the
        // width.
        val cell = size.width / (matrix.size + quiet * 2).toFloat()
        // Columns are walked with the row count, so the matrix must be square. A shorter row would
        // throw, and extra columns are never drawn.
        for (y in matrix.indices) for (x in matrix.indices) {
            // The extra half pixel makes neighbouring modules overlap, so fractional cell widths
            // leave no faint seams between dark squares.
            if (matrix[y][x]) drawRect(Color.Black, Offset((x + quiet) * cell, (y + quiet) * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}

// ─── Komponen: checkbox item PO ───────────────────────────────────────────────

@Composable
private fun ItemCheck(checked: Boolean, onClick: () -> Unit) {
    // The clip comes before background, border and clickable, so the fill and the press ripple
    // follow the rounded corners.
    Box(
        Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
            .background(if (checked) KC.primary else Color.White)
            .border(2.dp, if (checked) KC.primary else KC.border, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { if (checked) KText("✓", size = 16, weight = FontWeight.ExtraBold, color = Color.White) }
}

// ─── Util ─────────────────────────────────────────────────────────────────────

private fun shareStruk(context: android.content.Context, text: String) {
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, text)
    }
    // The chooser asks for the target app on every share rather than reusing a default sender.
    context.startActivity(android.content.Intent.createChooser(intent, "Bagikan struk"))
}

/**
 * These helpers only write state.value. Each write recomposes whatever read that state.
 */
private fun setPoView(state: androidx.compose.runtime.MutableState<PoView>, view: PoView) {
    state.value = view
}

internal fun setToast(state: androidx.compose.runtime.MutableState<Toast?>, toast: Toast?) {
    state.value = toast
}

/**
 * Reading .value during composition subscribes the caller to later changes.
 */
private fun poHomeItems(state: androidx.compose.runtime.State<List<PoListItem>>): List<PoListItem> = state.value

private fun setHomeSearch(state: androidx.compose.runtime.MutableState<String>, query: String) {
    state.value = query
}

internal fun setHomeFilter(state: androidx.compose.runtime.MutableState<String>, filter: String) {
    state.value = filter
}

private fun poDetailEntity(state: androidx.compose.runtime.State<com.pelleria.app.data.local.PoEntity?>): com.pelleria.app.data.local.PoEntity? = state.value

private fun poDetailItems(state: androidx.compose.runtime.State<List<com.pelleria.app.data.local.PoItemEntity>>): List<com.pelleria.app.data.local.PoItemEntity> = state.value

private fun poDetailOps(state: androidx.compose.runtime.State<List<com.pelleria.app.data.local.PoOpEntity>>): List<com.pelleria.app.data.local.PoOpEntity> = state.value

private fun setSelectedIds(state: androidx.compose.runtime.MutableState<Set<Long>>, set: Set<Long>) {
    state.value = set
}

private fun setDetailNote(state: androidx.compose.runtime.MutableState<String>, note: String) {
    state.value = note
}

private fun setDetailStatus(state: androidx.compose.runtime.MutableState<String?>, status: String?) {
    state.value = status
}

private fun poDetailStockBook(state: androidx.compose.runtime.State<StockBook>): StockBook = state.value

internal fun poDetailString(state: androidx.compose.runtime.State<String>): String = state.value

internal fun poDetailFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun poPayEntity(state: androidx.compose.runtime.State<com.pelleria.app.data.local.PoEntity?>): com.pelleria.app.data.local.PoEntity? = state.value

private fun poPayItems(state: androidx.compose.runtime.State<List<com.pelleria.app.data.local.PoItemEntity>>): List<com.pelleria.app.data.local.PoItemEntity> = state.value

private fun poPayCatalog(state: androidx.compose.runtime.State<Catalog?>): Catalog? = state.value

private fun setPayAmount(state: androidx.compose.runtime.MutableState<Long?>, amount: Long?) {
    state.value = amount
}

private fun setPayMethod(state: androidx.compose.runtime.MutableState<String>, method: String) {
    state.value = method
}

private fun poStrukEntity(state: androidx.compose.runtime.State<com.pelleria.app.data.local.PoEntity?>): com.pelleria.app.data.local.PoEntity? = state.value

private fun poStrukItems(state: androidx.compose.runtime.State<List<com.pelleria.app.data.local.PoItemEntity>>): List<com.pelleria.app.data.local.PoItemEntity> = state.value
