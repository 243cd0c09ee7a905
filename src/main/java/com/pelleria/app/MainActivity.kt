/*
 * Hosts the whole UI in one activity: AppRoot reads the view model's UI state, session state and
 * online flag, and picks the login, download or cashier screen by phase. Events from the view
 * model feed one floating toast that clears itself after 2.4 seconds, and a newer event replaces
 * one still showing. While online in the cashier phase it queues store and product image URLs into
 * Coil's shared loader. Two back handlers step back inside the cashier flow or leave the receipt,
 * and only while no sheet is open.
 */
package com.pelleria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import coil.request.ImageRequest
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.Phase
import com.pelleria.app.ui.Sheet
import com.pelleria.app.ui.Toast
import com.pelleria.app.ui.screens.DownloadScreen
import com.pelleria.app.ui.screens.KasirScreen
import com.pelleria.app.ui.screens.LoginScreen
import com.pelleria.app.ui.theme.KC
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** The app's one activity: the whole UI is the AppRoot composable. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}

@Composable
fun AppRoot(vm: MainViewModel = viewModel()) {
    // Collection stops while the activity is below STARTED and resumes after, so the values are
    // the latest ones each time the screen returns.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val sess by vm.sessionState.collectAsStateWithLifecycle()
    val online by vm.online.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    var toast by remember { mutableStateOf<Toast?>(null) }
    // Runs once for the life of this AppRoot. collectLatest cancels the pending delay when a new
    // event arrives, so the old toast's reset to null never runs and the new toast gets its own
    // full 2400 ms.
    LaunchedEffect(Unit) {
        vm.events.collectLatest { t ->
            toast = t
            delay(2400)
            toast = null
        }
    }
    // Preload gambar toko dan produk ke cache Coil saat online di fase kasir,
    // diulang setiap katalog berganti atau status online berubah.
    val catalogAt = sess.catalogAtMs
    // Keyed on the catalog timestamp and the online flag, so it runs again only when one of those
    // two values changes.
    LaunchedEffect(catalogAt, online) {
        if (online && ui.phase == Phase.KASIR) {
            // Order matters because of the cap: QRIS image and logo first, then every thumb, then
            // every full image. Blank entries are dropped, including null URLs turned into empty
            // strings. Example: 500 products with distinct thumbs and full images give 1002 URLs;
            // only the first 800 are kept, so all thumbs are queued and only part of the full
            // images.
            val urls = buildList {
                sess.store?.let { add(it.qrisImage); add(it.logoUrl) }
                vm.catalog.value?.products?.forEach { add(it.imageUrl.orEmpty()) }            // thumb
                vm.catalog.value?.products?.forEach { add(it.fullImageUrl.orEmpty()) }        // gambar penuh
            }.filter { it.isNotBlank() }.distinct().take(800)
            // Requests are only enqueued and never awaited, so the loop returns at once.
            val loader = Coil.imageLoader(ctx)
            urls.forEach { url -> loader.enqueue(ImageRequest.Builder(ctx).data(url).build()) }
        }
    }
    // Tombol kembali fisik:
    //  • Dalam langkah kasir (2..3): mundur 1 langkah — TANPA konfirmasi.
    //  • Di halaman struk (4): kembali ke transaksi baru.
    val backHandlerEnabled = ui.phase == Phase.KASIR && ui.sheet == Sheet.None && ui.step in 2..3
    // From step 3 this goes to 2, and from 2 to 1. At step 1 the handler is off, so back falls
    // through to the system.
    BackHandler(enabled = backHandlerEnabled) { vm.goStep(ui.step - 1) }
    val backFromReceiptEnabled = ui.phase == Phase.KASIR && ui.sheet == Sheet.None && ui.step == 4
    BackHandler(enabled = backFromReceiptEnabled) { vm.newTransaction() }
    // systemBarsPadding and then imePadding keep the screens and the toast clear of the system
    // bars and the keyboard.
    Box(Modifier.fillMaxSize().background(Color.White)
        .systemBarsPadding()
        .imePadding()) {
        when (ui.phase) {
            Phase.LOGIN -> LoginScreen(ui.loginError, ui.loginBusy, sess.appLogoUrl, sess.loggedIn, vm::login, vm::cancelLogin)
            // An empty name is passed when the session has no store.
            Phase.DOWNLOAD -> DownloadScreen(sess.store?.name ?: "", ui.dlStep, ui.dlError, vm::retryDownload, vm::logout)
            Phase.KASIR -> KasirScreen(vm)
        }
        // Toast global mengambang
        toast?.let { t ->
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp, vertical = 84.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (t.error) KC.danger else Color(0xEB14142B))
                    .padding(horizontal = 16.dp, vertical = 11.dp)
            ) { KText(t.msg, size = 13, weight = FontWeight.SemiBold, color = Color.White, align = TextAlign.Center) }
        }
    }
}
