package com.pelleria.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pelleria.app.data.PoListItem
import com.pelleria.app.domain.PoMath
import com.pelleria.app.domain.PoStatus
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.theme.KC

/**
 * Handles a scanned PO QR: opens the PO when exactly one invoice matches,
 * otherwise filters the list by the code or reports that nothing was found.
 */
private fun handlePoScanResult(
  openPo: (String) -> Unit,
  vm: MainViewModel,
  items: State<List<PoListItem>>,
  filter: MutableState<String>,
  query: MutableState<String>,
  result: ScanIntentResult,
) {
  // A null scan result, such as from a cancelled scan, becomes an empty string, so it reaches the
  // same path as an empty code.
  val code = PoMath.scanCode(result.contents ?: "")
  // An empty code ends here with no toast and no change to the list.
  if (code.isNotEmpty()) {
    val matches = items.value.filter { PoMath.invoiceMatches(it.po.invoiceNo, code) }
    when {
      matches.size == 1 -> openPo(matches[0].po.uuid)
      matches.size > 1 -> {
        // With several matches, the filter is set to "all" and the query to the code, so the user
        // picks among them.
        filter.value = "all"
        query.value = code
        vm.toastInfo("${matches.size} PO berkode $code \u2014 pilih dari daftar")
      }
      else -> vm.toastError(
        "PO berkode $code tidak ditemukan. Sinkronkan dulu bila PO dibuat di perangkat lain."
      )
    }
  }
}

private fun startPoScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
  // Only QR codes are decoded, and the scanner may rotate with the device.
  launcher.launch(
    ScanOptions().setDesiredBarcodeFormats("QR_CODE")
      .setPrompt("Arahkan kamera ke QR di struk PO").setBeepEnabled(false).setOrientationLocked(false)
  )
}

/** Starts the scanner when camera permission is granted, otherwise requests it first. */
private fun poScanClick(
  context: Context,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) {
  if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
    startPoScan(scanLauncher)
  } else {
    permissionLauncher.launch(Manifest.permission.CAMERA)
  }
}

private fun openPoWebPage(context: Context) {
  // Any failure to start the browser, such as no app for ACTION_VIEW, is swallowed and nothing is
  // shown to the user.
  runCatching {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    context.startActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pos-app.example/store/po/"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}

/** Satu tile statistik kecil (label di atas, angka di bawah). */
@Composable
private fun Stat(label: String, value: Int, color: Color, modifier: Modifier) {
  Column(
    modifier = modifier.clip(RoundedCornerShape(12.dp))
      .background(KC.bg)
      .padding(vertical = 8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    KText(label, size = 11, weight = FontWeight.SemiBold, color = color)
    KText(value.toString(), size = 18, weight = FontWeight.ExtraBold, color = color, letterSpacing = true)
  }
}

/** Pil status berwarna pudar. */
@Composable
private fun StatusBadge(status: String) {
  // Any status not listed, including an unknown one, gets the danger colours.
  val (bg, fg) = when (status) {
    "pending" -> KC.warnLt to KC.warnDk
    "dp_paid" -> KC.blueLt to KC.blueDk
    "completed" -> KC.successLt to KC.primaryDk
    "picked_up" -> Color(0xFFEDE9FE) to Color(0xFF5B21B6)
    else -> KC.dangerLt to KC.danger
  }
  Box(
    Modifier.clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp),
  ) { KText(PoStatus.label(status), size = 11, weight = FontWeight.Bold, color = fg) }
}
