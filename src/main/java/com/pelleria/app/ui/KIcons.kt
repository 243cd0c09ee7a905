/*
 * Replaces symbol characters in strings with Material Rounded icons drawn inline in Compose text.
 * A lazily built key-to-icon map feeds a lazily compiled regex that matches any key, optionally
 * followed by U+FE0F. hasKIcon uses that regex only to test for a match, while withKIcons walks
 * every match and returns the text with placeholders plus the InlineTextContent entries that
 * render them. Callers pass both halves of the result to Text(inlineContent = ...). Both the map
 * and the regex are built on first access, so the KC colors are read at that time.
 */
package com.pelleria.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp

import com.pelleria.app.ui.theme.KC

/** Material Rounded-ikon med valfri färg.  Utan egen färg ritas
 *  ikonen i textens färg.  Nycklar i [KIconMap] som förekommer i en
 *  text plockas upp av [withKIcons] och byts ut mot inline-content
 *  med riktig ImageVector-ritning vid Compose-rendering. */
data class KIcon(val vector: ImageVector, val tint: Color? = null)

/** Nyckel → Material Rounded-mappning. */
val KIconMap: Map<String, KIcon> by lazy { linkedMapOf(
    // ── Status / typ-indikatorer ──
    "✅"  to KIcon(Icons.Rounded.CheckCircle, KC.primary),
    "✓"  to KIcon(Icons.Rounded.Check),
    "✔"  to KIcon(Icons.Rounded.Check),
    "❌"  to KIcon(Icons.Rounded.Cancel, KC.danger),
    "✕"  to KIcon(Icons.Rounded.Close),
    "✖"  to KIcon(Icons.Rounded.Close),
    "⚠"  to KIcon(Icons.Rounded.Warning, KC.warn),
    "⏳"  to KIcon(Icons.Rounded.HourglassBottom),
    "🕐"  to KIcon(Icons.Rounded.Schedule),
    "⏰"  to KIcon(Icons.Rounded.Schedule),
    "📦"  to KIcon(Icons.Rounded.Inventory2),
    "🧾"  to KIcon(Icons.Rounded.Receipt),
    "🛒"  to KIcon(Icons.Rounded.ShoppingCart),
    "🛍"  to KIcon(Icons.Rounded.ShoppingBag),
    "📱"  to KIcon(Icons.Rounded.QrCode2),
    "🏦"  to KIcon(Icons.Rounded.AccountBalance),
    "💵"  to KIcon(Icons.Rounded.Payments),
    "💰"  to KIcon(Icons.Rounded.Payments),
    "💳"  to KIcon(Icons.Rounded.CreditCard),
    "🖨"  to KIcon(Icons.Rounded.Print),
    "📎"  to KIcon(Icons.Rounded.AttachFile),
    "↗"  to KIcon(Icons.AutoMirrored.Rounded.OpenInNew),
    "⋮"  to KIcon(Icons.Rounded.MoreVert),
    "👤"  to KIcon(Icons.Rounded.Person),
    "📅"  to KIcon(Icons.Rounded.CalendarMonth),
    "📋"  to KIcon(Icons.Rounded.Assignment),
    "🔒"  to KIcon(Icons.Rounded.Lock),
    "🔐"  to KIcon(Icons.Rounded.Lock),
    "📷"  to KIcon(Icons.Rounded.PhotoCamera),
    "🔄"  to KIcon(Icons.Rounded.Sync),
    "📝"  to KIcon(Icons.Rounded.EditNote),
    "🎉"  to KIcon(Icons.Rounded.Celebration),
    "↩"  to KIcon(Icons.AutoMirrored.Rounded.Undo),
    "🚪"  to KIcon(Icons.AutoMirrored.Rounded.Logout),
    "🔍"  to KIcon(Icons.Rounded.Search),
    "🎁"  to KIcon(Icons.Rounded.CardGiftcard),
    "📄"  to KIcon(Icons.Rounded.Description),
    "⚡"  to KIcon(Icons.Rounded.Bolt),
    "🎫"  to KIcon(Icons.Rounded.ConfirmationNumber),
    "🎟"  to KIcon(Icons.Rounded.ConfirmationNumber),
    "💬"  to KIcon(Icons.Rounded.Chat),
    "⚙"  to KIcon(Icons.Rounded.Settings),
    "🟡"  to KIcon(Icons.Rounded.Circle, KC.warn),
    "🟢"  to KIcon(Icons.Rounded.Circle, KC.primary),
    "📴"  to KIcon(Icons.Rounded.WifiOff),
    "🏪"  to KIcon(Icons.Rounded.Storefront),
    "⬇"  to KIcon(Icons.Rounded.ArrowDownward),
    "⬆"  to KIcon(Icons.Rounded.ArrowUpward),
    "🌐"  to KIcon(Icons.Rounded.Language),
    "🗑"  to KIcon(Icons.Rounded.Delete),
    "➕"  to KIcon(Icons.Rounded.Add),
    "💾"  to KIcon(Icons.Rounded.Save),
    "🖼"  to KIcon(Icons.Rounded.Image),
    "🙈"  to KIcon(Icons.Rounded.VisibilityOff),
    "👁"  to KIcon(Icons.Rounded.Visibility),
    "▴"  to KIcon(Icons.Rounded.ExpandLess),
    "▾"  to KIcon(Icons.Rounded.ExpandMore),
    "←"  to KIcon(Icons.AutoMirrored.Rounded.ArrowBack),
) }

/** Regex som matchar någon nyckel i [KIconMap].  Alternationen
 *  prioriterar den längsta nyckeln så att längre sekvenser matchar
 *  före kortare. */
private val KIconRegex by lazy {
    // Two-unit keys (characters outside the BMP, stored as surrogate pairs) sort before one-unit
    // keys, and each key is escaped so that regex metacharacters match literally. Kotlin regex
    // tries alternatives left to right, so the first alternative that fits wins.
    val alt = KIconMap.keys
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }
    // The optional U+FE0F after a key is included in the match, so replacing the match also
    // removes it and no stray selector is left beside the icon.
    Regex("(?:" + alt + ")\uFE0F?")
}

/** true om [text] innehåller någon nyckel som finns i [KIconMap]. */
fun hasKIcon(text: String): Boolean {
    // Snabb-check: regexen körs bara om texten har något tecken från U+2190 och uppåt
    var hasCandidate = false
    // Iterates UTF-16 units, so an emoji outside the BMP shows up as a surrogate unit, which lies
    // far above 0x2190 and therefore also counts as a candidate.
    for (c in text) if (c.code >= 0x2190) { hasCandidate = true; break }
    // Plain text such as ASCII or Latin letters returns here without running the regex.
    if (!hasCandidate) return false
    // A single match is enough; the text is not scanned any further.
    return KIconRegex.containsMatchIn(text)
}

/** Returnerar AnnotatedString där nycklar från [KIconMap] ersatts med
 *  inline-content-taggar, plus en [Map] med motsvarande
 *  `InlineTextContent`-entries som kan skickas till `Text(inlineContent = ...)`. */
fun withKIcons(text: String, sizeSp: Float, textColor: Color): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // Keyed by icon key, so a key that appears several times gets one entry and is rendered by one
    // shared InlineTextContent.
    val contents = mutableMapOf<String, KIcon>()
    val annotated = buildAnnotatedString {
        var lastIndex = 0
        // Matches come in order of position and never overlap, which lets lastIndex move only
        // forward.
        for (m in KIconRegex.findAll(text)) {
            // Copies the plain text between the previous match and this one; this is empty when
            // two keys are adjacent.
            append(text.substring(lastIndex, m.range.first))
            // Strips the selector so the lookup uses the bare key, e.g. a key followed by U+FE0F
            // looks up just the key.
            val key = m.value.trimEnd('\uFE0F')
            val icon = KIconMap[key]
            // If the trimmed value is not a key in the map, the matched text is kept unchanged
            // through the else branch.
            if (icon != null) {
                contents[key] = icon
                // The key serves as both the inline-content id and the alternate text, so the
                // original character remains as the fallback text for this span.
                appendInlineContent(key, key)
            } else {
                append(m.value)
            }
            // m.range.last is inclusive, so the next copy starts one past the end of the match,
            // including any consumed U+FE0F.
            lastIndex = m.range.last + 1
        }
        // Appends the rest after the final match; with no matches this appends the whole text, and
        // an empty input gives an empty string.
        append(text.substring(lastIndex))
    }
    // The placeholder is a square 1.2 times the font size, e.g. sizeSp 14f gives 16.8.sp for both
    // width and height, centred on the text line.
    val size = (sizeSp * 1.2f).sp
    // Builds one InlineTextContent per distinct key collected above, under the same id used in
    // appendInlineContent, so Text can resolve each placeholder.
    val inline = contents.mapValues { (_, icon) ->
        InlineTextContent(
            placeholder = Placeholder(size, size, PlaceholderVerticalAlign.TextCenter),
        ) {
            // The icon fills the placeholder and has no content description. Without its own tint
            // it is drawn in the caller's textColor.
            Icon(
                imageVector = icon.vector,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = icon.tint ?: textColor,
            )
        }
    }
    // Both parts belong together; an id in the annotated string without a matching entry in the
    // map would render nothing.
    return annotated to inline
}
