/*
 * Renders the product-picking step: a toolbar with search, barcode scan and grid/list toggle, a
 * row of category chips, a grid or list of products, and a cart footer. productView turns a
 * product, the Catalog, the StockBook and the cart into display fields (price text, tag, stock
 * label and severity, availability, quantity in the cart). ProductsStep caches these per product
 * id, then filters the catalog by sellability, category and query. Query edits, taps, scan results
 * and step changes all go to MainViewModel. The scanner launches only after the camera permission
 * check.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import coil.compose.AsyncImage

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pelleria.app.data.local.ProductEntity
import com.pelleria.app.domain.Availability
import com.pelleria.app.domain.BundleLogic
import com.pelleria.app.domain.CartLine
import com.pelleria.app.domain.Catalog
import com.pelleria.app.domain.Fmt
import com.pelleria.app.domain.StockBook
import com.pelleria.app.ui.Chip
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KCard
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.ScanIcon
import com.pelleria.app.ui.UiState
import com.pelleria.app.ui.theme.KC

/** Formats a price range, or a single price when all prices match; [fallback] or a dash when there are none. */
private fun priceRange(prices: List<Double>, fallback: Double?): String {
    // With no prices, a product with a fallback shows that single price; otherwise it shows a
    // dash.
    if (prices.isEmpty()) return if (fallback != null) Fmt.rp(fallback) else "—"
    val lo = prices.min()
    val hi = prices.max()
    // For prices [12000.0, 8000.0], lo is 8000.0 and hi is 12000.0, so the text is the formatted
    // 8000.0, an en dash, then the formatted 12000.0; equal extremes collapse to one price.
    return if (lo == hi) Fmt.rp(lo) else "${Fmt.rp(lo)} – ${Fmt.rp(hi)}"
}

/** Build the display fields for one product from current stock + cart. */
private fun productView(p: ProductEntity, catalog: Catalog, book: StockBook, cart: List<CartLine>): ProductView {
    // A product with no entry in variantsByProduct gets an empty list, so the code below treats it
    // as having no variants.
    val variants = catalog.variantsByProduct[p.id].orEmpty()
    // Sums quantities over every cart line for this product, so lines for different variants add
    // together.
    val inCartQty = cart.filter { it.productId == p.id }.sumOf { it.qty }
    // The low-stock threshold is minStock when positive, otherwise 5: minStock 3 gives 3, and
    // minStock 0 gives 5.
    val th = if (p.minStock > 0) p.minStock.toInt() else 5
    val avail = Availability.isAvailable(catalog, book, p)

    // A bundle with variants lists only variants whose bundle can be assembled, falling back to
    // the product price if none can. A plain product with variants lists only variants with stock
    // left, with no fallback, so a dash shows when all are out.
    val price = if (p.isBundle && p.hasVariants && variants.isNotEmpty()) {
        priceRange(variants.filter { BundleLogic.bundleOk(catalog, book, p.id, it.id) }.map { it.price }, p.price)
    } else if (p.hasVariants && variants.isNotEmpty()) {
        priceRange(variants.filter { book.left(p.id, it.id) > 0 }.map { it.price }, null)
    } else {
        Fmt.rp(p.price)
    }

    // Bundles return early with the "Paket" tag and no stock count: severity 0 when available, 2
    // when not.
    if (p.isBundle) {
        val groups = catalog.groupsFor(p.id, null)
        val stockText = when {
            avail -> "Pilih isi paket"
            // The "not set up" message needs both no component groups and no variants; any other
            // unavailable bundle is reported as components out of stock.
            groups.isEmpty() && !p.hasVariants -> "Komposisi belum diatur"
            else -> "Komponen habis"
        }
        return ProductView(price, "Paket", true, stockText, if (avail) 0 else 2, avail, inCartQty)
    }

    // Each variant's remaining stock is clamped at zero before summing, so variants with -2 and 5
    // left give 5, not 3.
    val left = if (p.hasVariants) {
        variants.sumOf { kotlin.math.max(0, book.left(p.id, it.id)) }
    } else {
        book.left(p.id, null)
    }
    // Severity is 2 at zero or below, 1 up to the threshold, else 0. With threshold 5, left 5
    // gives "Sisa 5" at severity 1, and left 6 gives "Stok 6" at severity 0.
    val (stockText, stockKind) = when {
        left <= 0 -> "Stok habis" to 2
        left <= th -> "Sisa $left" to 1
        else -> "Stok $left" to 0
    }
    // The tag shows the variant count only when the product has variants and at least one exists.
    val tag = if (p.hasVariants && variants.isNotEmpty()) "${variants.size} varian" else null

    return ProductView(price, tag, false, stockText, stockKind, avail, inCartQty)
}

@Composable
fun ProductsStep(vm: MainViewModel, ui: UiState, cat: Catalog, stock: StockBook) {
    val ctx = LocalContext.current
    // The trimmed query is used for matching and for choosing the empty-list message; the text
    // field still shows the raw query.
    val q = ui.query.trim()

    // Barcode scanner; a scanned value is handed to onBarcode.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { res ->
        res.contents?.let { vm.onBarcode(it) }
    }
    // The scan starts only if the permission is granted; a denial does nothing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startScan(scanLauncher)
    }

    // Per-product derived view, keyed on the cart snapshot so it refreshes as lines change.
    val cart = ui.cart
    // Views are rebuilt only when the catalog, stock or cart change, and they cover every catalog
    // product, not just the filtered ones.
    val views = remember(cat, stock, cart) {
        cat.products.associate { it.id to productView(it, cat, stock, cart) }
    }

    // A product counts as sellable if it is available or already in the cart, so cart items stay
    // listed after stock runs out. An id without a view is not sellable.
    fun sellable(id: Long) = views[id]?.let { it.available || it.inCart > 0 } == true

    // Category 0 means no category filter. A non-empty query matches a case-insensitive substring
    // of the name, or an exact barcode of the product or of any of its variants.
    val products = remember(cat, views, ui.query, ui.categoryId) {
        cat.products.filter { p ->
            sellable(p.id) &&
                (ui.categoryId == 0L || p.categoryId == ui.categoryId) &&
                (q.isEmpty() ||
                    p.name.contains(q, ignoreCase = true) ||
                    p.barcode == q ||
                    cat.variantsByProduct[p.id].orEmpty().any { it.barcode == q })
        }
    }
    // Only chips for categories that have a sellable product are shown. The selected category is
    // kept even when empty, so its chip does not vanish while it is selected.
    val categories = remember(cat, views, ui.categoryId) {
        val present = cat.products.filter { sellable(it.id) }.mapNotNull { it.categoryId }.toSet()
        cat.categories.filter { it.id in present || it.id == ui.categoryId }
    }

    // Footer count and total are summed over all cart lines; the total is price times qty per
    // line.
    val cartCount = cart.sumOf { it.qty }
    val cartTotal = cart.sumOf { it.price * it.qty }

    Column(Modifier.fillMaxSize()) {
        // Toolbar: search + scan + grid/list toggle.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            KTextField(
                ui.query, vm::setQuery,
                modifier = Modifier.weight(1f),
                placeholder = "Cari produk / barcode…",
                size = 14,
                bg = KC.bg,
                radius = 12,
                padV = 10,
            )
            // Permission is checked on every click. When the camera permission is missing, it is
            // requested, and the scan continues from permLauncher's callback.
            SquareBtn(active = false, onClick = {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startScan(scanLauncher)
                } else {
                    permLauncher.launch(Manifest.permission.CAMERA)
                }
            }) { ScanIcon() }
            // The two toggle buttons are mutually exclusive views of one flag; each one's icon
            // turns white when it is the active one.
            SquareBtn(active = ui.gridMode, onClick = { vm.setGridMode(true) }) { ViewIcon(true, if (ui.gridMode) Color.White else KC.text3) }
            SquareBtn(active = !ui.gridMode, onClick = { vm.setGridMode(false) }) { ViewIcon(false, if (!ui.gridMode) Color.White else KC.text3) }
        }

        // Category chips.
        LazyRow(
            Modifier
                .fillMaxWidth()
                .background(Color.White),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                // "Semua" selects category 0, which the product filter treats as all categories.
                Chip("Semua", ui.categoryId == 0L) { vm.setCategory(0) }
            }
            items(categories, key = { it.id }) { c ->
                Chip(c.name, ui.categoryId == c.id) { vm.setCategory(c.id) }
            }
        }

        Box(Modifier.weight(1f)) {
            // The empty message depends on the cause: an empty catalog, nothing sellable with no
            // query, or a query that matched nothing sellable.
            if (products.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val msg = when {
                        cat.products.isEmpty() -> "Belum ada produk. Tambahkan produk di admin lalu perbarui katalog."
                        q.isEmpty() -> "Tidak ada produk yang stoknya tersedia di sini."
                        else -> "Produk tidak ditemukan, atau stoknya habis."
                    }
                    KText(msg, color = KC.text3, size = 13, modifier = Modifier.padding(32.dp))
                }
            } else if (ui.gridMode) {
                LazyVerticalGrid(
                    GridCells.Fixed(2),
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The non-null assertion depends on products being filtered through sellable,
                    // which returns false for ids without a view.
                    items(products, key = { it.id }) { p ->
                        GridCard(p, views[p.id]!!, onClick = { vm.onProductTap(p.id) })
                    }
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(products, key = { it.id }) { p ->
                        ListCard(p, views[p.id]!!, onClick = { vm.onProductTap(p.id) })
                    }
                }
            }
        }

        // Cart footer.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                KText("$cartCount item di keranjang", color = KC.text2, size = 11)
                KText(Fmt.rp(cartTotal), color = KC.accent, size = 18, weight = FontWeight.ExtraBold, mono = true)
            }
            // The button calls goStep(2) whatever the cart holds; the cart being non-empty only
            // sets primary.
            KButton(
                text = "Review pesanan ›",
                onClick = { vm.goStep(2) },
                primary = ui.cart.isNotEmpty(),
            )
        }
    }
}

private fun startScan(launcher: androidx.activity.compose.ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // The scanner opens with a prompt, no beep and free rotation; its result goes to the
    // scanLauncher callback in ProductsStep.
    launcher.launch(
        ScanOptions()
            .setPrompt("Arahkan kamera ke barcode produk")
            .setBeepEnabled(false)
            .setOrientationLocked(false),
    )
}

// ─── Building blocks ───────────────────────────────────────────────────────────

@Composable
private fun SquareBtn(active: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The same shape is used for clip and border, so the background and the border outline share
    // rounded corners.
    val shape = RoundedCornerShape(9.dp)
    Box(
        Modifier
            .size(38.dp)
            .clip(shape)
            .background(if (active) KC.blue else Color.White)
            .border(1.5.dp, if (active) KC.blue else KC.border, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Grid / list view toggle icons. */
@Composable
private fun ViewIcon(isGrid: Boolean, color: Color) {
    Canvas(Modifier.size(16.dp)) {
        // s maps a 16-unit design grid onto the canvas. Grid squares are 7 units wide at steps of
        // 9 and end at 16. List bars are 3 units tall at y 1, 6.5 and 12, so the last one ends at
        // 15.
        val s = size.width / 16f
        if (isGrid) {
            // 2×2 squares.
            for (r in 0..1) for (c in 0..1) {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x = c * 9f * s, y = r * 9f * s),
                    size = Size(7f * s, 7f * s),
                    cornerRadius = CornerRadius(1.5f * s),
                )
            }
        } else {
            // Three rows.
            for (r in 0..2) {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x = 0f, y = (1f + r * 5.5f) * s),
                    size = Size(16f * s, 3f * s),
                    cornerRadius = CornerRadius(1.5f * s),
                )
            }
        }
    }
}

/** Product thumbnail: an emoji placeholder, covered by the product image when one is set. */
@Composable
private fun Thumb(p: ProductEntity, modifier: Modifier, emojiSize: Int) {
    // Later children of the Box draw over earlier ones: the emoji first, then the thumbnail image,
    // then the full image, each covering the one below once loaded.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(KC.bg), contentAlignment = Alignment.Center) {
        KText(p.emoji ?: "🛒", size = emojiSize)
        // The image overlays the emoji once loaded.
        if (!p.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = p.imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The full-size image goes on top when it differs from the thumbnail.
        if (!p.fullImageUrl.isNullOrBlank() && p.fullImageUrl != p.imageUrl) {
            // Skipped when it equals imageUrl, so the same address is not loaded a second time.
            AsyncImage(
                model = p.fullImageUrl,
                contentDescription = p.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium,
            )
        }
    }
}

@Composable
private fun StockLine(v: ProductView) {
    // Severity from productView selects the colour: 2 danger, 1 warning, anything else muted.
    val color = when (v.stockKind) {
        2 -> KC.danger
        1 -> KC.warn
        else -> KC.text3
    }
    KText(
        v.stockText,
        color = color,
        size = 10,
        weight = if (v.stockKind == 0) FontWeight.Medium else FontWeight.Bold,
    )
}

@Composable
private fun TagChip(v: ProductView) {
    // A product without a tag renders nothing here.
    val tag = v.tag ?: return
    Box(
        Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (v.tagIsBundle) Color(0xFFFFF0F3) else KC.blueLt)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        KText(tag, color = if (v.tagIsBundle) Color(0xFFC01F40) else KC.blueDk, size = 9, weight = FontWeight.Bold)
    }
}

@Composable
private fun CartBadge(n: Int) {
    Box(
        Modifier.size(20.dp).clip(CircleShape).background(KC.accent),
        contentAlignment = Alignment.Center,
    ) { KText("$n", color = Color.White, size = 10, weight = FontWeight.Bold) }
}

/**
 * Grid mode: image on top, info below. Dimmed when unavailable; ringed when in the cart,
 * with the cart count badge over the top-right corner.
 */
@Composable
internal fun GridCard(p: ProductEntity, v: ProductView, onClick: () -> Unit) {
    // Only sellable products reach this card, so a dimmed one is unavailable but still in the
    // cart.
    Box(Modifier.alpha50(!v.available)) {
        KCard(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (v.inCart > 0) Modifier.border(2.dp, KC.primary, RoundedCornerShape(16.dp)) else Modifier)
                .clickable(onClick = onClick),
            pad = 8.dp,
        ) {
            Thumb(p, Modifier.fillMaxWidth().aspectRatio(1f), emojiSize = 34)
            Box(Modifier.padding(top = 8.dp)) {
                Column(Modifier) {
                    KText(p.name, weight = FontWeight.Bold, size = 12, maxLines = 2, modifier = Modifier.padding(bottom = 4.dp))
                    TagChip(v)
                    KText(v.priceText, color = KC.accent, size = 13, weight = FontWeight.ExtraBold, mono = true, maxLines = 1)
                    StockLine(v)
                }
            }
        }
        // The badge is drawn after the card in the same Box, so it sits on top at the top-right
        // corner, inset by 14dp.
        if (v.inCart > 0) Box(Modifier.align(Alignment.TopEnd).padding(14.dp)) { CartBadge(v.inCart) }
    }
}

/** List mode: thumbnail, info and an add button in one row. */
@Composable
private fun ListCard(p: ProductEntity, v: ProductView, onClick: () -> Unit) {
    Box(Modifier.alpha50(!v.available)) {
        KCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), pad = 10.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Thumb(p, Modifier.size(46.dp), emojiSize = 26)
                HSpace(12)
                Column(Modifier.weight(1f)) {
                    KText(p.name, size = 13, weight = FontWeight.Bold, maxLines = 1)
                    TagChip(v)
                    KText(v.priceText, color = KC.accent, size = 13, weight = FontWeight.ExtraBold, mono = true, maxLines = 1)
                    StockLine(v)
                }
                // In list mode the badge sits inline before the add button instead of overlaying
                // the card.
                if (v.inCart > 0) { CartBadge(v.inCart); HSpace(8) }
                // The add box has no click handler of its own; tapping it reaches the card's
                // onClick, the same as tapping anywhere on the card.
                if (v.available) {
                    // Add button, shown while the product can be sold.
                    Box(
                        Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(KC.blue),
                        contentAlignment = Alignment.Center,
                    ) { KText("+", color = Color.White, size = 18, weight = FontWeight.Bold) }
                }
            }
        }
    }
}

/** Half opacity when [disabled] is true. */
private fun Modifier.alpha50(disabled: Boolean): Modifier = if (disabled) this.alpha(0.5f) else this
