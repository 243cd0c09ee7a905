/*
 * Collects the required photo proof for a PO pickup, either from the system camera or by copying a
 * gallery image into a temp file under the cache "proofs" folder. While path is null the
 * composable shows two capture buttons; once a path exists it shows a thumbnail with retake,
 * gallery and delete actions. The camera path runs takeProof, then the permission request if
 * needed, then launchCamera, which stores the target file in pendingFile before the TakePicture
 * result callback reads it back. Both sources end in accept, which hands the file to
 * vm.processPoProof and reports the resulting path through onProof.
 */
package com.pelleria.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.MainViewModel
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC
import java.io.File
import java.io.FileOutputStream

/**
 * Bukti pengambilan PO dari kamera atau galeri.
 */
@Composable
fun PoPickupProof(
    vm: MainViewModel,
    path: String?,
    onProof: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    // alamat file tujuan jepret (cache/proofs/...jpg) — dipakai untuk kamera
    var pendingFile = rememberSaveable { mutableStateOf<File?>(null) }

    // Only a non-null final path replaces the proof. The old path is discarded first and then the
    // caller gets the new one. On null, the previous proof stays and onProof is not called.
    fun accept(file: File) {
        vm.processPoProof(file) { finalPath ->
            if (finalPath != null) {
                vm.discardPoProof(path) // hapus versi lama bila mengganti
                onProof(finalPath)
            }
        }
    }

    // --- kamera via FileProvider. Pakai TakePicture (sistem) ---
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile.value
        // pendingFile is cleared before branching so a later capture never reuses a stale file. A
        // cancelled or failed capture (ok false) deletes the temp file instead of keeping it.
        pendingFile.value = null
        if (ok && f != null) accept(f) else f?.delete()
    }
    // The camera launches here only when the user grants permission; a denial does nothing and
    // leaves the screen unchanged.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(ctx, takePicture, pendingFile)
    }

    // --- galeri (GET_CONTENT) ---
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // Picked content is copied into a local temp file in the same folder the camera uses, so
        // accept always receives a plain File whichever source was used.
        val dir = File(ctx.cacheDir, "proofs").apply { mkdirs() }
        val dest = File.createTempFile("pickup_", ".jpg", dir)
        // ok is true only when openInputStream returns a stream and the copy completes. A null
        // stream makes the use-expression null, so the comparison yields false, and any thrown
        // exception also maps to false via getOrDefault.
        val ok = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { input.copyTo(it) }
            } != null
        }.getOrDefault(false)
        // On failure the half-written temp file is removed and an error toast is shown; the
        // existing proof is left untouched.
        if (ok) accept(dest) else { dest.delete(); vm.toastError("Gambar tidak bisa dibaca") }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(KC.bg)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KText("📎 Foto bukti pengambilan", size = 13, weight = FontWeight.Bold)
            HSpace(6)
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFFCE8E8))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                KText("WAJIB", size = 10, weight = FontWeight.Bold, color = KC.danger)
            }
        }

        // path null means no proof is attached yet, so both capture buttons are offered; otherwise
        // the attached file is shown with options to replace or remove it.
        if (path == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KButton(
                    "📷 Ambil foto",
                    onClick = { takeProof(ctx, permLauncher, takePicture, pendingFile) },
                    modifier = Modifier.weight(1f),
                )
                KButton(
                    "🖼 Dari galeri",
                    onClick = { pickGallery.launch("image/*") },
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = File(path),
                    contentDescription = "Bukti pengambilan",
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                HSpace(12)
                Column {
                    KText("✅ Bukti terlampir", size = 12, weight = FontWeight.SemiBold, color = KC.primaryDk)
                    VSpace(4)
                    Row {
                        Box(
                            modifier = Modifier.clickable { takeProof(ctx, permLauncher, takePicture, pendingFile) }
                                .padding(4.dp),
                        ) {
                            KText(
                                "Ulangi foto",
                                size = 12,
                                weight = FontWeight.Bold,
                                color = KC.blue,
                            )
                        }
                        Box(
                            modifier = Modifier.clickable { pickGallery.launch("image/*") }.padding(4.dp),
                        ) {
                            KText(
                                "Galeri",
                                size = 12,
                                weight = FontWeight.Bold,
                                color = KC.blue,
                            )
                        }
                        Box(
                            modifier = Modifier.clickable {
                                // Removal first lets the view model discard the stored file, then
                                // reports null so the caller clears its reference.
                                vm.discardPoProof(path)
                                onProof(null)
                            }.padding(4.dp),
                        ) {
                            KText(
                                "Hapus",
                                size = 12,
                                weight = FontWeight.Bold,
                                color = KC.danger,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Creates a unique pickup_*.jpg in cache/proofs and exposes it to the camera app as a content URI
 * under the authority "<packageName>.fileprovider". That authority has to match a FileProvider
 * declared for the app, or getUriForFile throws.
 */
internal fun launchCamera(
    ctx: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFile: MutableState<File?>,
) {
    val dir = File(ctx.cacheDir, "proofs").apply { mkdirs() }
    val tmp = File.createTempFile("pickup_", ".jpg", dir)
    // This is set before launching because the result arrives in a separate callback that only
    // knows the file through pendingFile.
    pendingFile.value = tmp
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", tmp)
    try {
        launcher.launch(uri)
    } catch (e: Exception) {
        // Tidak ada activity kamera yang menangani intent ini; tangani supaya tombol tidak crash.
        tmp.delete()
        // If no activity can handle the capture intent, the temp file and pendingFile are reset,
        // so no orphan is left for the result callback, and the user sees a toast instead of a
        // crash.
        pendingFile.value = null
        Toast.makeText(ctx, "Aplikasi kamera tidak ditemukan di perangkat ini", Toast.LENGTH_LONG).show()
    }
}

/**
 * Used by both "Ambil foto" and "Ulangi foto". If CAMERA permission is already held it launches
 * directly. Otherwise it requests the permission, and the grant continues in permLauncher's
 * callback, which calls launchCamera.
 */
internal fun takeProof(
    ctx: Context,
    permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    camLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFile: MutableState<File?>,
) {
    val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        launchCamera(ctx, camLauncher, pendingFile)
    } else {
        permLauncher.launch(Manifest.permission.CAMERA)
    }
}
