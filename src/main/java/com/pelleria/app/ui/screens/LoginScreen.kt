/*
 * Renders the app's login screen as a scrollable form and reports the result to the caller through
 * callbacks; the screen does not sign anyone in itself. Username and password are kept in local
 * Compose state. Both the keyboard's Done action and the login button hand the two strings
 * unchanged to onLogin, and neither does so while loading is true. The caller drives the rest by
 * passing error, which shows a boxed message, and loading, which dims the button and swaps its
 * label. The forgot-password and register links open web pages through openWeb, and the optional
 * back link calls onCancel.
 */
package com.pelleria.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import com.pelleria.app.ui.KLogo
import com.pelleria.app.ui.KText
import com.pelleria.app.ui.KTextField
import com.pelleria.app.ui.VSpace
import com.pelleria.app.ui.theme.LC
import com.pelleria.app.ui.theme.jakarta

/**
 * The caller supplies brand, error and loading and must update them as the login runs. showBack
 * decides whether the screen offers a way back through onCancel.
 */
@Composable
fun LoginScreen(error: String?, loading: Boolean, brand: String = "", showBack: Boolean, onLogin: (String, String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed username when the activity is recreated, for example after
    // a rotation.
    var username by rememberSaveable { mutableStateOf("") }
    // Plain remember keeps the password out of saved instance state, so it is cleared when the
    // activity is recreated while the username survives.
    var password by remember { mutableStateOf("") }
    var showPass by rememberSaveable { mutableStateOf(false) }

    Box(
        Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical scroll keeps every control reachable when the form is taller than the screen.
        // The two padding calls add together, giving 24dp on each side, 48dp at the top and 32dp
        // at the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(top = 48.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at
            // 360dp on wide ones. The outer column's CenterHorizontally then centres it.
            Column(
                Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Logo
                KLogo(urls = listOf(brand), Modifier.fillMaxWidth().height(44.dp), Alignment.Center) {
                    // LoginTextLogo is passed to KLogo as its trailing content lambda, alongside
                    // the single-element URL list built from brand.
                    LoginTextLogo()
                }

                VSpace(32)

                // Headline
                KText("Masuk ke Kasir", size = 22, weight = FontWeight.ExtraBold, color = LC.primary, underline = true)
                VSpace(4)
                KText("Kasir Offline", size = 14, color = LC.text2)

                VSpace(28)

                // Error box
                if (error != null) {
                    // The box is composed only while error is non-null. Clipping before drawing
                    // the background keeps the 10dp corners, and the border reuses the same shape
                    // so its outline matches.
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(LC.errBg).border(1.dp, LC.errBorder, RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        KText("⚠️ $error", size = 13, color = LC.errText)
                    }
                    // The 16dp gap sits inside the if, so the fields move up when there is no
                    // error.
                    VSpace(16)
                }

                // Username
                FieldLabel("USERNAME / EMAIL")
                // The state only changes through onValueChange. Removing that lambda would make
                // the field ignore typing.
                KTextField(
                    value = username, onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Username atau email",
                    color = LC.primary,
                    placeholderColor = LC.text3,
                    bg = LC.fieldBg,
                    borderColor = LC.border,
                    focusColor = LC.primary,
                    imeAction = ImeAction.Next
                )
                VSpace(16)

                FieldLabel("PASSWORD")
                KTextField(
                    value = password, onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Masukkan password",
                    color = LC.primary,
                    placeholderColor = LC.text3,
                    bg = LC.fieldBg,
                    borderColor = LC.border,
                    focusColor = LC.primary,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    onImeAction = { if (!loading) onLogin(username, password) },
                    visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        Box(
                            Modifier.clickable { showPass = !showPass }
                                .padding(start = 8.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The icon reflects showPass, and tapping the surrounding Box flips
                            // it. Because the flag is saved with rememberSaveable, the chosen
                            // visibility survives recreation.
                            KText(if (showPass) "🙈" else "👁", size = 18, color = LC.text3)
                        }
                    }
                )

                // Forgot password
                Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.CenterEnd) {
                    // openWeb adds this path to a fixed base address and hands the page to
                    // whatever app can view it.
                    Box(Modifier.clickable { openWeb(context, "/forgot-password.php") }, contentAlignment = Alignment.TopStart) {
                        KText("Lupa password?", size = 12, color = LC.text2)
                    }
                }

                VSpace(16)

                // Permanent login notice
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(LC.permBg).border(1.dp, LC.permBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    KText("🔐", size = 18)
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        KText("Sesi Login Permanen", size = 12, weight = FontWeight.Bold, color = LC.permTitle, underline = true)
                        VSpace(2)
                        // The styled spans only set bold weight. Colour, size and font come from
                        // the Text parameters, so the whole notice shares permText.
                        Text(
                            buildAnnotatedString {
                                append("Setelah masuk, kamu akan ")
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("tetap login") }
                                append(" di perangkat ini sampai kamu sendiri menekan tombol ")
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Keluar") }
                                append(". Kasir tetap bisa dipakai ")
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("tanpa internet") }
                                append(".")
                            },
                            color = LC.permText, fontSize = 11.sp, fontFamily = jakarta, lineHeight = 16.sp
                        )
                    }
                }

                VSpace(12)

                // Login button
                val loginShape = RoundedCornerShape(10.dp)
                // The modifier order matters. clip comes before background and clickable, so both
                // the fill and the touch ripple follow the rounded shape. The final padding comes
                // after clickable, so the 14dp vertical padding is part of the tap area. While
                // loading is true the click is disabled and the accent colour drops to 60% alpha.
                Box(
                    Modifier.fillMaxWidth().padding(top = 4.dp).clip(loginShape)
                        .background(if (loading) LC.accent.copy(alpha = 0.6f) else LC.accent)
                        .clickable(enabled = !loading) { onLogin(username, password) }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The label follows loading, so the button reads as busy for exactly as long
                    // as taps are ignored.
                    KText(if (loading) "Memproses…" else "Masuk →", size = 15, weight = FontWeight.Bold, color = Color.White)
                }

                // Divider
                Row(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both lines take weight(1f), so they split the width left after the centred
                    // word evenly, and the word stays in the middle.
                    Box(Modifier.weight(1f).height(1.dp).background(LC.border))
                    KText("atau", size = 13, color = LC.text3)
                    Box(Modifier.weight(1f).height(1.dp).background(LC.border))
                }

                // Switch to register
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    KText("Belum punya akun? ", size = 14, color = LC.text2)
                    // The relative path is joined to the same base URL as the forgot-password
                    // link.
                    Box(Modifier.clickable { openWeb(context, "/register") }, contentAlignment = Alignment.TopStart) {
                        KText("Daftar Gratis →", size = 14, weight = FontWeight.Bold, color = LC.accent, underline = true)
                    }
                }

                // The back link only appears when showBack is true. Without it the screen offers
                // no way to reach onCancel.
                if (showBack) {
                    VSpace(18)
                    // fillMaxWidth before clickable makes the whole row tappable, not just the
                    // text.
                    Box(Modifier.fillMaxWidth().clickable { onCancel() }, contentAlignment = Alignment.Center) {
                        KText("Kembali ke kasir", size = 13, color = LC.text2)
                    }
                }

                VSpace(28)
                KText("TokoKu - Kasir Offline · v1.0.0", size = 11, color = LC.text3, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
            }
        }
    }
}

/**
 * Shared label style for both fields. The 6dp bottom padding separates each label from its input.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text, color = LC.text2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
        letterSpacing = 0.3.sp, modifier = Modifier.padding(bottom = 6.dp)
    )
}

/**
 * A text logo built from the app name. Only the trailing dot overrides the base colour, using the
 * accent colour. The negative letter spacing tightens the large 32sp lettering.
 */
@Composable
private fun LoginTextLogo() {
    Text(
        buildAnnotatedString {
            append("TokoKu")
            withStyle(SpanStyle(color = LC.accent)) { append(".") }
        },
        color = LC.primary, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, fontFamily = jakarta, letterSpacing = (-1).sp,
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center
    )
}

/**
 * The path is joined to the base by plain string concatenation, so it must start with a slash.
 * startActivity throws ActivityNotFoundException if no installed app can handle the ACTION_VIEW
 * intent.
 */
private fun openWeb(context: Context, path: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pos-vendor.example$path")))
}
