/*
 * Renders a full-screen checklist that tracks a store being prepared. It shows a heading, the
 * store name and four fixed step rows whose state comes only from currentStep, plus an error box
 * with retry and exit buttons whenever errorMessage is non-null. The caller owns all state and
 * this screen only reads it, reporting taps through onRetry and onExit.
 */
package com.pelleria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelleria.app.ui.HSpace
import com.pelleria.app.ui.KButton
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.KC

@Composable
fun DownloadScreen(
    storeName: String,
    currentStep: Int,      // 0=verifying, 1=products, 2=coupons & settings, 3=saving
    errorMessage: String?,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    // List order matches currentStep indices 0 to 3. A currentStep of 4 or more marks every step
    // done, and a negative one marks none.
    val steps = listOf("Memverifikasi akun", "Mengunduh produk", "Mengunduh kupon & pengaturan", "Menyimpan di perangkat")
    Column(Modifier.fillMaxSize().background(Color.White).padding(horizontal=24.dp, vertical=48.dp), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
        KText("Menyiapkan toko", size=22, weight=FontWeight.ExtraBold, modifier=Modifier.semantics { heading() })
        VSpace(4)
        KText(storeName, size=14, color=KC.text2)
        VSpace(28)

        steps.forEachIndexed { i, step ->
            val done    = i < currentStep
            // With currentStep=2 and no error, steps 0 and 1 show a check, step 2 shows a spinner
            // and step 3 stays grey. With an error, step 2 shows an empty grey circle instead.
            val running = i == currentStep && errorMessage == null
            Row(Modifier.fillMaxWidth().padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
                Box(Modifier.size(24.dp).clip(CircleShape).background(if(done) KC.primary else KC.border), contentAlignment=Alignment.Center) {
                    when {
                        done    -> KText("✓", size=12, weight=FontWeight.Bold, color=Color.White)
                        running -> CircularProgressIndicator(Modifier.size(16.dp), color=KC.blue, strokeWidth=2.dp)
                    }
                }
                HSpace(12)
                // Done or running steps use the main text colour and all others the faded one, so
                // the failed step also fades.
                KText(step, size=14, weight=FontWeight.SemiBold, color=if(done||running) KC.text else KC.text3)
            }
        }

        // Buttons appear only on error, so this screen offers no action while a step is running.
        if (errorMessage != null) {
            VSpace(20)
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KC.dangerLt).padding(12.dp)) {
                KText(errorMessage, size=13, color=Color(0xFFA31B1B))
            }
            VSpace(12)
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                // Both buttons take weight 1f, so they split the row width equally.
                KButton("Coba lagi", onRetry, modifier=Modifier.weight(1f), color=KC.primary)
                KButton("Keluar", onExit, modifier=Modifier.weight(1f), color=KC.border, textColor=KC.text3)
            }
        }
    }
}
