/*
 * Runs a two-step stocktake screen inside a full-screen container whose dismissal closes the sheet
 * through the view model. Typed counts live in a snapshot map keyed by stockKey. Each edit goes
 * through onCount, which keeps only digits and records the system quantity and time of that edit.
 * On every recomposition the map is turned into OpnameEntry values, which feed the change count on
 * the review button, validation before step 2, the review rows and the save call. ProductCard
 * draws one product from the filtered list, reads the same map for its fields and differences, and
 * reports edits back through a callback, so it holds no state of its own.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.data.local.VariantEntity
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.OpnameEntry
import com.pelleria.app.domain.OpnameMath
import com.pelleria.app.domain.StockBook
import com.pelleria.app.domain.stockKey
import com.pelleria.app.ui.HLine
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KFullScreen
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

/**
 * Stock opname (stocktake) — full-screen, two steps: count entry, then review
 * and save. Only the changed counts are listed in the review. Notes (optional,
 * up to 200 chars) are entered between the intro hint and the search field and
 * passed to the save call.
 */

@Composable
fun OpnameSheet(vm: MainViewModel, cat: Catalog, system: StockBook, userName: String) {
    // All counts, notes, search and step state are remembered inside OpnameContent, under this
    // container.
    KFullScreen({ vm.closeSheet() }) { OpnameContent(vm, cat, system, userName) }
}

/**
 * Holds the sheet's state and switches between the count-entry layout and the review layout on
 * step. Both layouts read the same parsed and changed lists from one composition, so the review
 * shows what was validated.
 */
@Composable
private fun OpnameContent(model: MainViewModel, catalog: Catalog, book: StockBook, userName: String) {
    // Keyed by stockKey(productId, variantId). An entry exists only while its field holds at least
    // one digit, because onCount removes the key when no digits remain.
    val counts = remember { mutableStateMapOf<String, Count>() }
    // Product ids whose variant rows are expanded.
    val expanded = remember { mutableStateMapOf<Long, Boolean>() }
    // Starts from OpnameMath.defaultNotes for the clock time when this content first composes. The
    // user may overwrite it, capped at 200 characters by the field's onValueChange.
    var noteText by remember { mutableStateOf(OpnameMath.defaultNotes(System.currentTimeMillis())) }
    var search by remember { mutableStateOf("") }
    var categoryId by remember { mutableStateOf(0L) }   // 0 = Semua
    // 1 = count entry, 2 = review.
    var step by remember { mutableStateOf(1) }
    // Reset to false each time the review step is opened, so every review needs its own tick of
    // the statement checkbox.
    var confirmed by remember { mutableStateOf(false) }
    // Kept as a MutableState object as well as a delegate, so the top-level onCount can clear it
    // directly when any count is edited.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Recomputed only when the catalog, search text or category changes. Counts and expansion do
    // not affect which products are listed.
    val list = remember(catalog, search, categoryId) {
        val s = search.trim()
        catalog.products.filter { p ->
            val vs = catalog.variantsByProduct[p.id] ?: emptyList()
            // Bundles are never offered for counting. A product flagged as having variants but
            // with no variant rows is also hidden, since its card would have no fields to fill.
            if (p.isBundle) return@filter false
            if (p.hasVariants && vs.isEmpty()) return@filter false
            if (categoryId != 0L && p.categoryId != categoryId) return@filter false
            // Names match as case-insensitive substrings, barcodes only exactly, and a variant's
            // name or barcode pulls its parent product into the list. Example: search "merah"
            // keeps a product whose variant is named "Merah L".
            s.isEmpty() || p.name.contains(s, true) || p.barcode == s ||
                vs.any { it.name.contains(s, true) || it.barcode == s }
        }
    }

    // Rebuilt on every recomposition from the count map. An entry is dropped without notice if
    // parseCount rejects its text, its key has no numeric product part, or its product is missing
    // from catalog.productById; such entries reach neither validation nor saving.
    val parsed = counts.entries.mapNotNull { (key, c) ->
        val actual = OpnameMath.parseCount(c.text) ?: return@mapNotNull null
        val pid = key.substringBefore(':').toLongOrNull() ?: return@mapNotNull null
        // The part after ':' becomes the variant id only when it parses to a number above zero;
        // otherwise the entry is the product-level count. Example: key "42:7" gives product 42
        // with variant 7, and "42:0" gives product 42 with no variant.
        val vid = key.substringAfter(':').toLongOrNull()?.takeIf { x -> x > 0 }
        val p = catalog.productById[pid] ?: return@mapNotNull null
        // A variant id with no matching catalog variant leaves variantName empty, but the id
        // itself is still kept in the entry.
        val v = if (vid != null) catalog.variantsByProduct[pid]?.firstOrNull { it.id == vid } else null
        OpnameEntry(
            productId = pid, variantId = vid, name = p.name,
            variantName = v?.name.orEmpty(), expected = c.expected, counted = actual, countedAtMs = c.atMs,
        )
    }
    // This one list drives both the number shown on the review button and the rows of the review
    // step.
    val changed = OpnameMath.changed(parsed)

    // Binds this sheet's count map, stock book and error state to the top-level onCount, so cards
    // pass only product, variant and raw text.
    fun onCount(productId: Long, variantId: Long?, raw: String) = onCount(counts, book, errorState, productId, variantId, raw)

    if (step == 1) {
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                KText("📋 Opname stok", weight = FontWeight.ExtraBold, size = 16)
                VSpace(6)
                Hint(
                    "📋 Input stok fisik aktual. Kosongkan field jika tidak ingin mengubah.",
                    Color(0xFFFFFBEB), KC.warnDk,
                )
                VSpace(8)
                KText("Catatan opname", size = 11, color = KC.text2, weight = FontWeight.SemiBold)
                VSpace(4)
                // Input beyond 200 characters is cut off rather than rejected.
                KTextField(
                    value = noteText,
                    onValueChange = { noteText = it.take(200) },
                    modifier = Modifier.fillMaxWidth(), size = 14, padV = 9,
                )
                VSpace(8)
                KTextField(
                    value = search, onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(), placeholder = "Cari produk / barcode…",
                    size = 14, bg = KC.bg, padV = 9,
                )
            }
            // Category chips
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The fixed "Semua" chip selects category 0, which turns off the category test in
                // list.
                item {
                    val selected = categoryId == 0L
                    Box(
                        Modifier.clip(RoundedCornerShape(20.dp))
                            .background(if (selected) KC.warn else KC.bg)
                            .clickable { categoryId = 0L }
                            .padding(horizontal = 11.dp, vertical = 6.dp),
                    ) {
                        KText("Semua", size = 12,
                            weight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                            color = if (selected) Color.White else KC.text2,
                            maxLines = 1)
                    }
                }
                // Chips are keyed by category id. Tapping one only writes categoryId, which
                // triggers list to be filtered again.
                items(catalog.categories, key = { it.id }) { c ->
                    val selected = categoryId == c.id
                    Box(
                        Modifier.clip(RoundedCornerShape(20.dp))
                            .background(if (selected) KC.warn else KC.bg)
                            .clickable { categoryId = c.id }
                            .padding(horizontal = 11.dp, vertical = 6.dp),
                    ) {
                        KText(c.name, size = 12,
                            weight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                            color = if (selected) Color.White else KC.text2,
                            maxLines = 1)
                    }
                }
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the empty message is added when nothing matches; the items call below then
                // adds no rows.
                if (list.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            KText("Tidak ada produk cocok.", color = KC.text3, size = 13)
                        }
                    }
                }
                // Expansion is stored per product id in the expanded map, so a card reopens in the
                // same state when a new search brings it back.
                items(list, key = { it.id }) { p ->
                    ProductCard(
                        product = p,
                        variants = catalog.variantsByProduct[p.id] ?: emptyList(),
                        system = book,
                        counts = counts,
                        expanded = expanded[p.id] == true,
                        onToggle = { expanded[p.id] = !(expanded[p.id] ?: false) },
                        onCount = { pid, vid, raw -> onCount(pid, vid, raw) },
                    )
                }
            }
            // Footer: validation error + Review button
            Column(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Set by a failed review validation or a failed save, and cleared by onCount on
                // the next edit.
                error?.let {
                    Hint(it, KC.dangerLt, Color(0xFFA31B1B))
                    VSpace(8)
                }
                val n = changed.size
                // Validation runs over all parsed entries, not only the changed ones. On success
                // the checkbox is reset before moving to step 2; on failure the message is shown
                // and the step stays at 1.
                KButton(
                    "🔍 Review Opname" + if (n > 0) " · $n berubah" else "",
                    { val err = OpnameMath.validate(parsed); if (err != null) error = err else { confirmed = false; step = 2 } },
                    modifier = Modifier.fillMaxWidth(), color = KC.warn,
                )
            }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                KText("🔍 Review Opname", weight = FontWeight.ExtraBold, size = 17)
                // The timestamp is read from the clock when this review is composed, not when the
                // counts were typed.
                KText(Fmt.dmyHm(System.currentTimeMillis()) + " · " + userName, size = 12, color = KC.text2)
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)) {
                item {
                    Hint(
                        if (changed.isEmpty()) "Tidak ada selisih stok." else "${changed.size} produk berubah.",
                        KC.blueLt, KC.blueDk,
                    )
                }
                // Rows are keyed by stockKey, the same form as the count map keys, so each product
                // and variant pair gives one row.
                items(changed, key = { stockKey(it.productId, it.variantId) }) { e ->
                    val diff = e.counted - e.expected
                    // The difference is counted minus the system quantity captured when the count
                    // was typed. Example: expected 12 and counted 9 show "12 → 9" and "-3" in red,
                    // and counted 15 shows "+3" in green.
                    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        KText(
                            if (e.variantName.isEmpty()) e.name else "${e.name} · ${e.variantName}",
                            modifier = Modifier.weight(1f), size = 13, weight = FontWeight.SemiBold, maxLines = 2,
                        )
                        KText("${e.expected} → ${e.counted}", size = 13, color = KC.text2, mono = true)
                        HSpace(10)
                        KText(if (diff > 0) "+$diff" else "$diff", size = 13, weight = FontWeight.Bold, mono = true,
                            color = when { diff > 0 -> Color(0xFF0F6E56); diff < 0 -> Color(0xFFE8533A); else -> KC.text2 })
                    }
                }
                // Saving is enabled only after the counter confirms the result.
                item {
                    // The whole row toggles confirmed, which also sets the save button's primary
                    // look.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 12.dp).clickable { confirmed = !confirmed },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KText(if (confirmed) "☑" else "☐", size = 18)
                        HSpace(8)
                        KText("Saya, $userName, menyatakan hasil hitung ini benar.", size = 12, color = KC.text2)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Returns to step 1 without clearing anything; counts, notes and search stay as
                // they were.
                KButton("Batal", { step = 1 }, modifier = Modifier.weight(1f), outlined = true)
                KButton(
                    "✅ Simpan Opname",
                    {
                        // Passes the notes and every parsed entry, not only the changed ones. A
                        // non-null result is an error message: it is stored and the screen goes
                        // back to step 1, where the footer shows it.
                        val err = model.submitOpname(noteText, parsed)
                        if (err != null) { error = err; step = 1 }
                    },
                    modifier = Modifier.weight(2f), primary = confirmed, color = KC.warn,
                )
            }
        }
    }
}

/** Stores one typed count under its stockKey, with the system qty at this moment. */
internal fun onCount(
    counts: SnapshotStateMap<String, Count>,
    book: StockBook,
    error: MutableState<String?>,
    productId: Long,
    variantId: Long?,
    raw: String,
) {
    // Non-digit characters are stripped rather than rejected, then the rest is cut to seven.
    // Example: "1.250" becomes "1250", and "123456789" becomes "1234567".
    val digits = raw.filter { it.isDigit() }.take(7)   // integer qty, ≤7 digits
    val key = stockKey(productId, variantId)
    // Clearing the field, or typing only non-digits, removes the entry, so the item counts as not
    // entered. Otherwise the system quantity and time are captured again on every keystroke, so
    // expected is the value at the latest edit.
    if (digits.isEmpty()) counts.remove(key)
    else counts[key] = Count(digits, book.systemLeft(productId, variantId), System.currentTimeMillis())
    // Any edit dismisses the current error message.
    error.value = null
}

/** Inline coloured message box — local to this sheet. */
@Composable
internal fun Hint(text: String, bg: Color, color: Color) =
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) { KText(text, size = 12, color = color) }

/**
 * Shows the stored digit text, or an empty field with a dash placeholder. Edits go raw to
 * onChange, and onCount filters them.
 */
@Composable
private fun CountField(counted: Count?, width: Int, onChange: (String) -> Unit) =
    KTextField(
        value = counted?.text.orEmpty(), onValueChange = onChange,
        modifier = Modifier.width(width.dp), placeholder = "—",
        textAlign = TextAlign.Center, padH = 6, padV = 8,
        keyboardType = KeyboardType.Number, size = 15, mono = true,
    )

/**
 * Uses the same parseCount as the parsed list, so a field that parse rejects shows a dash here and
 * is also left out of saving. Example: expected 5 with text "5" shows "0" in the muted colour, and
 * text "8" shows "+3" in green.
 */
@Composable
private fun DiffText(counted: Count?, modifier: Modifier = Modifier) {
    val actual = counted?.let { OpnameMath.parseCount(it.text) }
    val diff = if (counted != null && actual != null) actual - counted.expected else null
    KText(
        text = when { diff == null -> "—"; diff > 0 -> "+$diff"; else -> "$diff" },
        size = 15, weight = FontWeight.ExtraBold, mono = true, align = TextAlign.Center,
        color = when { diff == null || diff == 0 -> KC.text3; diff > 0 -> Color(0xFF0F6E56); else -> Color(0xFFE8533A) },
        modifier = modifier,
    )
}

/**
 * Draws one product as a header row and, for products with variants, an expandable block of
 * variant rows. A product without variants shows its system stock, count field and difference
 * inline. A product with variants shows the summed system stock of its variants and a toggle.
 * Every field reads counts by stockKey and reports edits through onCount, so the card keeps no
 * state.
 */
@Composable
internal fun ProductCard(
    product: ProductEntity,
    variants: List<VariantEntity>,
    system: StockBook,
    counts: Map<String, Count>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCount: (Long, Long?, String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KC.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color.White),
                contentAlignment = Alignment.Center) {
                KText(product.emoji ?: "📦", size = 18)
            }
            HSpace(10)
            Column(Modifier.weight(1f)) {
                KText(product.name, weight = FontWeight.Bold, size = 13, maxLines = 2)
                if (product.hasVariants) {
                    // Counts the variants that have an entry in counts. Empty fields remove their
                    // entry, so this is the number of variant fields holding digits.
                    val filledVariants = variants.count { counts[stockKey(product.id, it.id)] != null }
                    val sub = variants.size.toString() + " varian" +
                        if (filledVariants > 0) " · $filledVariants diisi" else ""
                    KText(sub, size = 11, color = KC.text3)
                }
            }
            if (!product.hasVariants) {
                // The product-level count uses a null variant in the key, the same form onCount
                // writes for this card's field.
                val c = counts[stockKey(product.id, null)]
                Column(horizontalAlignment = Alignment.End) {
                    KText("SISTEM", size = 9, color = KC.text3, weight = FontWeight.Bold)
                    KText(system.systemLeft(product.id, null).toString(), size = 15, weight = FontWeight.ExtraBold,
                        mono = true)
                }
                HSpace(8)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    KText("FISIK", size = 9, color = KC.text3, weight = FontWeight.Bold)
                    CountField(c, 66) { raw -> onCount(product.id, null, raw) }
                }
                HSpace(6)
                Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    KText("SELISIH", size = 9, color = KC.text3, weight = FontWeight.Bold)
                    DiffText(c)
                }
            } else {
                // Adds systemLeft for each listed variant only; systemLeft(product.id, null) is
                // not part of this total. Example: variants at 4 and 6 show 10.
                val total = variants.sumOf { system.systemLeft(product.id, it.id) }
                Column(horizontalAlignment = Alignment.End) {
                    KText(total.toString(), size = 15, weight = FontWeight.ExtraBold, mono = true)
                    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(KC.blueLt).padding(horizontal = 7.dp, vertical = 1.dp)) {
                        KText("VARIAN", size = 9, color = KC.blueDk, weight = FontWeight.Bold)
                    }
                }
                HSpace(8)
                Box(
                    Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).clickable(onClick = onToggle),
                    contentAlignment = Alignment.Center,
                ) { KText(if (expanded) "▴" else "▾", size = 14, color = KC.text2) }
            }
        }
        // Variant rows are drawn only while the card is expanded. Counts already typed for hidden
        // variants stay in the map and are still parsed and saved.
        if (product.hasVariants && expanded) {
            Column(Modifier.fillMaxWidth().background(Color(0xFFFAFAF8))) {
                variants.forEach { v ->
                    val c = counts[stockKey(product.id, v.id)]
                    HLine()
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KText(v.name, size = 12, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 2)
                        KText(system.systemLeft(product.id, v.id).toString(), size = 14, weight = FontWeight.ExtraBold,
                            modifier = Modifier.width(40.dp), mono = true, align = TextAlign.End)
                        HSpace(8)
                        CountField(c, 66) { raw -> onCount(product.id, v.id, raw) }
                        HSpace(6)
                        DiffText(c, Modifier.width(44.dp))
                    }
                }
            }
        }
    }
}
