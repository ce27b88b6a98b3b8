/*
 * Shared Compose building blocks and two text formatters for the app's screens. JalveRixTheme
 * wraps screen content so Material 3 components draw with the colors it maps from C. TopBar gives
 * a RowScope actions slot meant for the white BarIcon and BarText buttons. CardBox and Chip only
 * become clickable when handlers are supplied. patientName and sizeLabel are pure string functions
 * with no Compose state.
 */
package ch.jalverix.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Maps each color role of a light scheme to values from C. Both surfaceContainer roles get the
 * same color as surface, so Material components that paint with those roles match the cards.
 */
@Composable
fun JalveRixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.brand,
            onPrimary = Color.White,
            secondary = C.brand,
            background = C.bg,
            onBackground = C.text,
            surface = C.card,
            onSurface = C.text,
            error = C.danger,
            surfaceContainer = C.card,
            surfaceContainerHigh = C.card,
        ),
        content = content,
    )
}

/** Texte simple ; coupé par des points de suspension quand maxLines est limité. */
@Composable
fun Txt(
    text: String,
    size: TextUnit = 15.sp,
    bold: Boolean = false,
    color: Color = C.text,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = size,
    fontWeight = if (bold) FontWeight.Bold else null,
    textAlign = align,
    overflow = if (maxLines < Int.MAX_VALUE) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = maxLines,
)

/** Barre supérieure. `onBack` affiche la flèche (ou la croix si `close`). */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    close: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Start padding drops to 4 dp when a back button sits on the leading edge. Without one it
    // stays at 16 dp, so the title keeps a normal margin.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(C.brand)
            .padding(
                start = if (onBack != null) 4.dp else 16.dp,
                top = 6.dp,
                end = 4.dp,
                bottom = 6.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        onBack?.let {
            // The icon is a cross when close is set, otherwise the auto-mirrored arrow, which
            // flips in right-to-left layouts. The content description is "Retour" in both cases.
            IconButton(onClick = it) {
                Icon(
                    if (close) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Retour",
                    tint = Color.White,
                )
            }
        }
        // weight(1f) gives the title all width left over from the back button and the actions,
        // which pushes the actions to the end. Long titles are cut to one line with an ellipsis
        // instead of squeezing the actions.
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 19.sp,
            fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // Runs in the row's scope, so callers can use weight or place several BarIcon and BarText
        // items here.
        actions()
    }
}

/**
 * White-tinted icon button for the TopBar actions slot, readable on the brand-colored bar.
 */
@Composable
fun BarIcon(icon: ImageVector, description: String,
            onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = description, tint = Color.White)
    }
}

/** Action texte de la barre. */
@Composable
fun BarText(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/** Carte arrondie, cliquable si `onClick` ou `onLongClick` est fourni. */
@Composable
fun CardBox(
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here. The caller's modifier comes first, so its default padding stays outside
    // the card. Next come width, clip and background, then the border on the same shape, then
    // click handling. Inner padding comes last, so the ripple fills the whole card.
    val shape = RoundedCornerShape(10.dp)
    val base = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(C.card)
    // A caller who passes a modifier replaces the default outer padding rather than adding to it.
    val withBorder = if (accent != null) modifier.then(base).border(2.dp, accent, shape)
    else modifier.then(base)
    val click = if (onClick != null || onLongClick != null) {
        // combinedClickable needs a non-null onClick, so a nullable one is wrapped. A card with
        // only onLongClick therefore ignores plain taps. The wrapper is remembered per onClick and
        // rebuilt only when that lambda changes.
        withBorder.combinedClickable(onLongClick = onLongClick, onClick = remember(onClick) { { onClick?.invoke() } })
    } else withBorder
    Column(
        modifier = click.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Intertitre de groupe, en majuscules. */
@Composable
fun Section(title: String) = Text(
    title.uppercase(),
    Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
    color = C.muted,
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 0.06.em,
)

/**
 * Centered, muted placeholder text. The caller's modifier is applied before the full width and the
 * padding.
 */
@Composable
fun Empty(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
    color = C.muted,
    fontSize = 14.sp,
    textAlign = TextAlign.Center,
)

/**
 * Shares the placeholder styling of Empty.
 */
@Composable
fun Loading() = Empty("Chargement…")

/** Icônes de l'application, avec leur description. */
enum class Ic(val vector: ImageVector, val label: String) { Send(Icons.AutoMirrored.Filled.Send, "Envoyer") }

/**
 * The enum label doubles as the accessibility description.
 */
@Composable
fun Ico(icon: Ic) = Icon(icon.vector, contentDescription = icon.label)

/** Bouton texte discret, 14 sp par défaut ; grisé quand il est désactivé. */
@Composable
fun Flat(
    text: String,
    color: Color = C.brand,
    enabled: Boolean = true,
    size: TextUnit = 14.sp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
    // When disabled, the text color switches to C.muted whatever color the caller passed.
    Text(text, color = if (enabled) color else C.muted, fontSize = size)
}

/** Petite puce arrondie, cliquable si `onClick` est fourni. */
@Composable
fun Chip(text: String, color: Color = C.brand, size: TextUnit = 12.sp,
         onClick: (() -> Unit)? = null) = Text(
    text,
    Modifier
        .padding(top = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(C.chip)
        .let { m -> if (onClick != null) m.combinedClickableCompat(onClick) else m }
        .padding(horizontal = 10.dp, vertical = 4.dp),
    color = color,
    fontSize = size,
)

/**
 * onLongClick defaults to null, so Chip gets tap handling only.
 */
fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: (() -> Unit)? = null): Modifier =
    combinedClickable(onClick = onClick, onLongClick = onLongClick)

/** « Prénom » + « NOM » (capitalisation propre des prénoms). */
fun patientName(first: String, last: String): String {
    // The lookbehind split is zero-width, so each space or hyphen stays on the end of the piece
    // before it and joining restores the text. For example, "jean-PIERRE" becomes "jean-pierre",
    // then ["jean-", "pierre"], then "Jean-Pierre".
    val prenom = first.lowercase().split(Regex("(?<=[\\s-])"))
        .joinToString("") { it.replaceFirstChar { c -> c.titlecase() } }
    // trim removes the joining space when either part is empty. For example, first "" with last
    // "dupont" gives " DUPONT", then "DUPONT".
    return "$prenom ${last.uppercase()}".trim()
}

/** Taille lisible d’un fichier. */
fun sizeLabel(n: Long) = when {
    // Integer division cuts to one decimal before converting to Double. For example, 2_345_678 /
    // 100_000 = 23, then 2.3, shown as "2,3 Mo". The bound is strict, so exactly 1_000_000 falls
    // through and shows as "1000 ko".
    n > 1_000_000L -> "${n / 100_000 / 10.0} Mo".replace('.', ',')
    // Whole kilobytes, truncated: 1_999 gives "1 ko". Exactly 1_000 is not above the bound, so it
    // shows as "1000 o".
    n > 1_000L -> "${n / 1_000} ko"
    else -> "$n o"
}
