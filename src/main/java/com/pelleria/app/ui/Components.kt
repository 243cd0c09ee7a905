/*
 * Shared Jetpack Compose widgets that give the app's screens one look: styled text, buttons,
 * cards, pills, steppers, a switch, a single-line text field, a divider, a logo loader and two
 * overlay panels. Almost every widget draws its label through KText, so the font family, uppercase
 * spacing, ellipsis and inline-icon handling are set in one place. Each widget is stateless except
 * KTextField, which remembers its focus, and KLogo, which remembers which URL it is trying. KSheet
 * and KFullScreen register a BackHandler while they are composed and absorb taps so they cannot
 * fall through to the screen beneath.
 */
package com.pelleria.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pelleria.app.ui.theme.KC
import com.pelleria.app.ui.theme.Jakarta
import com.pelleria.app.ui.theme.Mono

/**
 * Renders text with the app's fonts and styling, switching to an annotated string with inline
 * content when hasKIcon reports icons in the text; otherwise a plain Text is used with the same
 * styling.
 */
@Composable
fun KText(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 14,
    weight: FontWeight = FontWeight.Medium,
    color: Color = KC.text,
    mono: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
    upper: Boolean = false,
    underline: Boolean = false,
) {
    // Uppercasing happens before the icon check, so both hasKIcon and withKIcons see the
    // transformed string t rather than the caller's text.
    val t = if (upper) text.uppercase() else text
    // Extra letter spacing applies only to uppercase text; Unspecified lets the default spacing
    // apply otherwise.
    val ls = if (upper) 0.5.sp else TextUnit.Unspecified
    val fontFamily = if (mono) Mono else Jakarta
    if (hasKIcon(t)) {
        // Line height is 1.4 times the font size, e.g. size 14 gives 19.6sp; the plain branch
        // computes the same value from the Int directly.
        val fs = size.toFloat()
        val (annotated, inline) = withKIcons(t, fs, color)
        // With the default maxLines of Int.MAX_VALUE the Ellipsis overflow only takes effect when
        // a caller sets a line limit.
        Text(
            text = annotated,
            inlineContent = inline,
            modifier = modifier,
            color = color,
            fontSize = size.sp,
            fontWeight = weight,
            fontFamily = fontFamily,
            letterSpacing = ls,
            textDecoration = if (underline) TextDecoration.Underline else null,
            textAlign = align,
            lineHeight = (fs * 1.4f).sp,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        Text(
            text = t,
            modifier = modifier,
            color = color,
            fontSize = size.sp,
            fontWeight = weight,
            fontFamily = fontFamily,
            letterSpacing = ls,
            textDecoration = if (underline) TextDecoration.Underline else null,
            textAlign = align,
            lineHeight = (size * 1.4f).sp,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Spacing helpers take plain Int dp values to match the Int sizes used across these widgets.
 */
@Composable fun VSpace(h: Int) = Spacer(Modifier.height(h.dp))
@Composable fun HSpace(w: Int) = Spacer(Modifier.width(w.dp))

/**
 * A rounded button whose primary flag also controls clickability: with primary false the button is
 * drawn grey and onClick is never called.
 */
@Composable
fun KButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    color: Color = KC.blue,
    textColor: Color = Color.White,
    outlined: Boolean = false,
    size: Int = 14,
    padV: Int = 13,
    padH: Int = 18,
) {
    val shape = RoundedCornerShape(12.dp)
    // Outlined wins over primary for the background, e.g. outlined = true with primary = true
    // gives a white box with KC.text2 text, while primary = false without outline gives a
    // KC.border fill with KC.text3 text.
    val bg = when {
        outlined -> Color.White
        primary -> color
        else -> KC.border
    }
    val fg = when {
        outlined -> if (primary) KC.text2 else KC.text3
        primary -> textColor
        else -> KC.text3
    }
    val border = if (outlined) {
        Modifier.border(BorderStroke(1.5.dp, KC.border), shape)
    } else Modifier
    // Clip comes before background and border so both follow the rounded shape, and clickable sits
    // outside the padding so the padded area is part of the tap target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bg)
            .then(border)
            .clickable(enabled = primary, onClick = onClick)
            .padding(horizontal = padH.dp, vertical = padV.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Button labels are always uppercased and extra-bold regardless of the text passed in.
        KText(
            text = text,
            size = size,
            weight = FontWeight.ExtraBold,
            color = fg,
            upper = true,
            align = TextAlign.Center,
        )
    }
}

/**
 * A white rounded container for grouped content.
 */
@Composable
fun KCard(
    modifier: Modifier = Modifier,
    pad: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The shadow is applied before clip so it is drawn outside the clipped shape instead of being
    // cut off; padding comes last so content is inset within the white fill.
    Column(
        modifier = modifier
            .shadow(2.dp, shape, ambientColor = Color(0x1A14142B), spotColor = Color(0x1A14142B))
            .clip(shape)
            .background(Color.White)
            .padding(pad),
        content = content,
    )
}

/**
 * A toggle-style pill; when on, the border takes the same colour as the fill so it blends in.
 */
@Composable
fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (on) KC.blue else Color.White)
            .border(BorderStroke(1.5.dp, if (on) KC.blue else KC.border), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        KText(
            text = text,
            size = 12,
            weight = FontWeight.SemiBold,
            color = if (on) Color.White else KC.text2,
        )
    }
}

/**
 * A compact counter whose minus button is always enabled, so callers must stop the value from
 * going too low themselves; only plus can be disabled.
 */
@Composable
fun Stepper(value: Int, onMinus: () -> Unit, onPlus: () -> Unit, plusEnabled: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StepBtn("−", onMinus, true)
        // The fixed 20dp width keeps the plus button from shifting as the number of digits
        // changes.
        KText("$value", size = 13, weight = FontWeight.Bold,
            modifier = Modifier.width(20.dp), align = TextAlign.Center)
        StepBtn("+", onPlus, plusEnabled)
    }
}

/**
 * A disabled step button keeps its white background and border; only the label colour dims and
 * clicks are ignored.
 */
@Composable
private fun StepBtn(label: String, onClick: () -> Unit, enabled: Boolean) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(shape)
            .background(Color.White)
            .border(BorderStroke(1.5.dp, KC.border), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { KText(label, size = 16, weight = FontWeight.Bold, color = if (enabled) KC.text2 else KC.text3) }
}

/**
 * A two-state switch whose whole track is the tap target; onChange carries no value, so the caller
 * flips its own state.
 */
@Composable
fun KSwitch(on: Boolean, onChange: () -> Unit) {
    val shape = CircleShape
    // The 13dp corner radius is half the 26dp height, giving a pill track; with 3dp padding the
    // 20dp thumb has 38dp of room and moves 18dp between CenterStart and CenterEnd.
    Box(
        modifier = Modifier
            .width(44.dp).height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (on) KC.primary else Color(0xFFCFD3DC))
            .clickable(onClick = onChange)
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(shape)
                .background(Color.White)
        )
    }
}

/**
 * A single-line text field with a custom rounded frame, an optional placeholder and an optional
 * trailing slot.
 */
@Composable
fun KTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    size: Int = 15,
    color: Color = KC.text,
    placeholderColor: Color = KC.text3,
    bg: Color = Color.White,
    borderColor: Color = KC.border,
    focusColor: Color = KC.blue,
    radius: Int = 10,
    padH: Int = 16,
    padV: Int = 12,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {},
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    mono: Boolean = false,
    /** Uses [MoneyTransformation] instead of [visualTransformation]. */
    money: Boolean = false,
    bold: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Focus is tracked locally and only drives the frame: a focused field gets a white background
    // and the focusColor border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(radius.dp)
    val fontFamily = if (mono) Mono else Jakarta
    val textStyle = TextStyle(
        color = color,
        fontSize = size.sp,
        fontFamily = fontFamily,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        textAlign = textAlign,
    )
    // keyboardActions uses onAny, so onImeAction runs for whichever IME action the keyboard
    // reports, not only the configured imeAction.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        // A money field always formats live; otherwise honour the caller's transformation.
        visualTransformation = if (money) MoneyTransformation else visualTransformation,
        cursorBrush = SolidColor(color),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(if (focused) Color.White else bg)
                    .border(BorderStroke(1.5.dp, if (focused) focusColor else borderColor), shape)
                    .padding(horizontal = padH.dp, vertical = padV.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // weight(1f) gives the text area all width left after the trailing content, which
                // keeps its natural size.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Maps the text alignment onto the box so the placeholder and field line up;
                    // Left, Start, Justify and anything else fall to CenterStart.
                    Box(modifier = Modifier.weight(1f), contentAlignment =
                        when (textAlign) {
                            TextAlign.Right, TextAlign.End -> Alignment.CenterEnd
                            TextAlign.Center -> Alignment.Center
                            else -> Alignment.CenterStart
                        }
                    ) {
                        // The placeholder check uses the raw value, so it disappears as soon as
                        // any character is typed, even if the visual transformation would display
                        // nothing.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            KText(
                                placeholder,
                                size = size,
                                color = placeholderColor,
                                align = textAlign,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // The inner field is drawn after the placeholder so the cursor and text
                        // sit on top of it in the same box.
                        inner()
                    }
                    trailing?.invoke()
                }
            }
        },
    )
}

/**
 * A full-width 1dp divider.
 */
@Composable
fun HLine(modifier: Modifier = Modifier, color: Color = KC.border) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/**
 * A larger counter in which either button can be disabled; plus is drawn as the primary blue
 * button and minus as the secondary white one.
 */
@Composable
fun BigStepper(value: Int, onMinus: () -> Unit, onPlus: () -> Unit, minusEnabled: Boolean = true, plusEnabled: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BigStepBtn("−", onMinus, minusEnabled, false)
        // Monospaced digits in a fixed 38dp slot keep the value centred and the buttons still as
        // the count changes.
        KText("$value", size = 19, weight = FontWeight.ExtraBold, mono = true,
            modifier = Modifier.width(38.dp), align = TextAlign.Center)
        BigStepBtn("+", onPlus, plusEnabled, true)
    }
}

/**
 * Disabled overrides primary: a disabled plus button becomes a grey box with KC.text3 text, the
 * same as a disabled minus.
 */
@Composable
private fun BigStepBtn(label: String, onClick: () -> Unit, enabled: Boolean, primary: Boolean) {
    val shape = RoundedCornerShape(12.dp)
    val bg = when {
        !enabled -> KC.border
        primary -> KC.blue
        else -> Color.White
    }
    val fg = when {
        !enabled -> KC.text3
        primary -> Color.White
        else -> KC.text
    }
    Box(
        modifier = Modifier
            .size(45.dp)
            .clip(shape)
            .background(bg)
            .then(if (!primary && enabled) Modifier.border(BorderStroke(1.5.dp, KC.border), shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { KText(label, size = 24, weight = FontWeight.Bold, color = fg) }
}

/**
 * Tampilkan logo dari beberapa URL kandidat yang dicoba satu per satu lewat Coil.
 * Kalau semua gagal, tampilkan [fallback].
 */
@Composable
fun KLogo(
    urls: List<String>,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.CenterStart,
    fallback: @Composable () -> Unit = {},
) {
    // Blank URLs are removed first, so an empty or all-blank list goes straight to the fallback.
    val candidates = urls.filter { it.isNotBlank() }
    // The index is remembered per candidate list, so passing a different list restarts from its
    // first URL.
    var index by remember(candidates) { mutableStateOf(0) }
    // Reached both when there are no candidates and after every candidate has failed, e.g. three
    // URLs all failing leave index at 3, which equals the size.
    if (index >= candidates.size) {
        fallback()
        return
    }
    // Each load error bumps the index, and the resulting recomposition tries the next URL in
    // order.
    AsyncImage(
        model = candidates[index],
        contentDescription = null,
        modifier = modifier,
        alignment = alignment,
        contentScale = ContentScale.Fit,
        onError = { index += 1 },
    )
}

/** Pil kecil yang bisa dipilih (mis. filter kategori); tampilannya sama dengan [Pill]. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) = Pill(text, selected, onClick)

/** Ikon pindai barcode, untuk tombol kamera di samping kolom cari. */
@Composable
fun ScanIcon(color: Color = KC.text3) {
    // Fixed at 20dp with a localized content description for accessibility.
    Icon(Icons.Rounded.QrCodeScanner, contentDescription = "Pindai barcode", tint = color, modifier = Modifier.size(20.dp))
}

/**
 * Panel dari bawah di atas layar yang diredupkan. Isi bisa digulir; ketuk area redup, tombol
 * tutup atau Back untuk menutup.
 */
@Composable
fun KSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back closes the sheet for as long as it is composed.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize()) {
        // The dimmed backdrop closes the sheet on any tap; keying pointerInput on onClose restarts
        // the detector when a new callback is passed.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x8014142B))
                .pointerInput(onClose) { detectTapGestures { onClose() } },
        )
        // The top padding keeps a strip of the dimmed screen visible on a long sheet; the no-op
        // tap detector stops taps on the sheet from reaching the dimmed area below.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(top = 48.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Color.White)
                .pointerInput(Unit) { detectTapGestures { } }
                .imePadding(),
        ) {
            // The header overlays a centred drag-handle bar and a close button aligned to the top
            // end in one box.
            Box(Modifier.fillMaxWidth().padding(top = 8.dp, start = 8.dp, end = 8.dp)) {
                Box(
                    Modifier.align(Alignment.TopCenter).padding(top = 2.dp)
                        .width(40.dp).height(4.dp).clip(CircleShape).background(KC.border),
                )
                CloseBtn(Icons.Rounded.Close, "Tutup", onClose, Modifier.align(Alignment.TopEnd))
            }
            // Only this inner column scrolls, so the handle and close button stay fixed while long
            // content moves.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
                content = content,
            )
        }
    }
}

/** Panel selayar penuh dengan tombol kembali di atas; isi mengisi sisa tinggi layar. */
@Composable
fun KFullScreen(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back runs onBack while the panel is shown, and the empty tap detector keeps taps from
    // reaching whatever is drawn behind.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CloseBtn(Icons.AutoMirrored.Rounded.ArrowBack, "Kembali", onBack)
        }
        // Content receives the remaining height through weight(1f) but is not scrolled here, so
        // long content must scroll itself.
        Column(Modifier.weight(1f).fillMaxWidth(), content = content)
    }
}

/**
 * A 40dp circular tap target holding a 22dp icon; the label becomes the icon's content
 * description.
 */
@Composable
private fun CloseBtn(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = label, tint = KC.text2, modifier = Modifier.size(22.dp)) }
}
