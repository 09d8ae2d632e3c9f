/*
 * Defines the app's light and dark themes and a set of small Compose widgets drawn with them.
 * FeloChatTheme picks one of two palettes from its dark flag. It publishes that palette through a
 * composition local and maps its colors onto a Material 3 color scheme, with a typography that
 * uses one font for every style. The top-level color getters read that local, so they work only
 * during composition and follow the nearest enclosing FeloChatTheme. The widgets color themselves
 * through those getters, and Symbol strokes a glyph's path string scaled from a 24-unit grid.
 */
package com.bellelio.demo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB hex literals; chatWallpaper is an Int drawable resource id, not a color, and is
 * read back through ChatWallpaper.
 */
private val DarkPalette = FeloChatPalette(
    background = Color(0xFF14111A),
    panel = Color(0xFF211B2A),
    panelHigh = Color(0xFF302638),
    line = Color(0xFF3C3043),
    ink = Color(0xFFFFF2EA),
    muted = Color(0xFFC3B4C9),
    peach = Color(0xFFFFAC98),
    lilac = Color(0xFFCFBBFC),
    mint = Color(0xFFAEE0CB),
    onlineGreen = Color(0xFF75DBA2),
    gold = Color(0xFFFFCD82),
    chatBackground = Color(0xFF21192A),
    chatWallpaper = R.drawable.whatsapp_darkmode_bg,
    outgoingBubble = Color(0xFF553749),
    readReceipt = Color(0xFF53BDF4),
)

/**
 * Has the same fields as the dark palette; FeloChatTheme supplies this one when dark is false.
 */
private val LightPalette = FeloChatPalette(
    background = Color(0xFFFFF8F5),
    panel = Color(0xFFFFFFFF),
    panelHigh = Color(0xFFF3E8F2),
    line = Color(0xFFDED0DD),
    ink = Color(0xFF241B28),
    muted = Color(0xFF69596D),
    peach = Color(0xFF9E3D2B),
    lilac = Color(0xFF6949A1),
    mint = Color(0xFF285F50),
    onlineGreen = Color(0xFF247347),
    gold = Color(0xFF785009),
    chatBackground = Color(0xFFF5EAF2),
    chatWallpaper = R.drawable.whatsapp_lightmode_bg,
    outgoingBubble = Color(0xFFFFE0D8),
    readReceipt = Color(0xFF0068A0),
)

/**
 * The default of DarkPalette is what readers get when no FeloChatTheme encloses them. Being
 * static, a change in the provided palette recomposes the whole subtree under the provider, not
 * only the readers.
 */
private val LocalFeloChatPalette = staticCompositionLocalOf { DarkPalette }

/**
 * The family holds a single Font, so the Bold and Medium weights requested elsewhere come from
 * this one file through Compose's default font synthesis.
 */
private val GoogleSans = FontFamily(Font(R.font.google_sans))

/**
 * Display, headline, title and labelSmall keep Material's default metrics with only the font
 * swapped. The body styles, labelLarge and labelMedium are built from a bare TextStyle, so they
 * lose the default letter spacing and any attribute not set here.
 */
private val FeloChatTypography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = GoogleSans),
        displayMedium = base.displayMedium.copy(fontFamily = GoogleSans),
        displaySmall = base.displaySmall.copy(fontFamily = GoogleSans),
        headlineLarge = base.headlineLarge.copy(fontFamily = GoogleSans),
        headlineMedium = base.headlineMedium.copy(fontFamily = GoogleSans),
        headlineSmall = base.headlineSmall.copy(fontFamily = GoogleSans),
        titleLarge = base.titleLarge.copy(fontFamily = GoogleSans),
        titleMedium = base.titleMedium.copy(fontFamily = GoogleSans),
        titleSmall = base.titleSmall.copy(fontFamily = GoogleSans),
        bodyLarge = TextStyle(fontFamily = GoogleSans, fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontFamily = GoogleSans, fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = TextStyle(fontFamily = GoogleSans, fontSize = 12.sp, lineHeight = 17.sp),
        labelLarge = TextStyle(fontFamily = GoogleSans, fontSize = 14.sp, fontWeight = FontWeight.Medium),
        labelMedium = TextStyle(fontFamily = GoogleSans, fontSize = 12.sp),
        labelSmall = base.labelSmall.copy(fontFamily = GoogleSans),
    )
}

val Night: Color
    @Composable get() = LocalFeloChatPalette.current.background
val Panel: Color
    @Composable get() = LocalFeloChatPalette.current.panel
val PanelHigh: Color
    @Composable get() = LocalFeloChatPalette.current.panelHigh
val Line: Color
    @Composable get() = LocalFeloChatPalette.current.line
val Ink: Color
    @Composable get() = LocalFeloChatPalette.current.ink
val Muted: Color
    @Composable get() = LocalFeloChatPalette.current.muted
val Peach: Color
    @Composable get() = LocalFeloChatPalette.current.peach
val Lilac: Color
    @Composable get() = LocalFeloChatPalette.current.lilac
val Mint: Color
    @Composable get() = LocalFeloChatPalette.current.mint
val OnlineGreen: Color
    @Composable get() = LocalFeloChatPalette.current.onlineGreen
val Gold: Color
    @Composable get() = LocalFeloChatPalette.current.gold
val ChatBackground: Color
    @Composable get() = LocalFeloChatPalette.current.chatBackground
val ChatWallpaper: Int
    @Composable get() = LocalFeloChatPalette.current.chatWallpaper
val OutgoingBubble: Color
    @Composable get() = LocalFeloChatPalette.current.outgoingBubble
val ReadReceipt: Color
    @Composable get() = LocalFeloChatPalette.current.readReceipt

@Composable
fun FeloChatTheme(dark: Boolean, content: @Composable () -> Unit) {
    val palette = if (dark) DarkPalette else LightPalette
    // Starting from Material's stock scheme for the mode keeps every role not overwritten below,
    // such as secondary, tertiary and error, at Material's values.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    val themedScheme = scheme.copy(
        primary = palette.peach,
        onPrimary = palette.background,
        background = palette.background,
        onBackground = palette.ink,
        surface = palette.panel,
        onSurface = palette.ink,
        surfaceVariant = palette.panelHigh,
        onSurfaceVariant = palette.muted,
        surfaceTint = palette.peach,
        outline = palette.muted,
        outlineVariant = palette.line,
        surfaceContainerHighest = palette.panelHigh,
    )
    // MaterialTheme sits inside the provider, so content sees the same palette through both these
    // getters and MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalFeloChatPalette provides palette) {
        MaterialTheme(colorScheme = themedScheme, typography = FeloChatTypography, content = content)
    }
}

@Composable
fun Symbol(glyph: Glyph, tint: Color = Ink, size: Int = 22) {
    // Keyed on glyph, so the path is parsed again only when the glyph changes; a new tint or size
    // reuses the parsed path.
    val path = remember(glyph) { PathParser().parsePathString(glyph.path).toPath() }
    Canvas(Modifier.size(size.dp)) {
        // Glyph paths are authored on a 24x24 grid.
        val scaleX = this.size.width / 24f
        // For example, size 19 at density 2 gives a 38 px canvas and a scale of 38/24 ≈ 1.58.
        // Because the stroke is drawn inside the transform, its 1.65 width is scaled too, to about
        // 2.6 px.
        val scaleY = this.size.height / 24f
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            drawPath(
                path = path,
                color = tint,
                style = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

@Composable
fun ActionIcon(glyph: Glyph, label: String, onClick: () -> Unit, tint: Color = Ink) {
    IconButton(onClick = onClick) {
        // The 40 dp circular outline uses the theme's Line color and sits inside IconButton's own
        // touch area.
        Box(Modifier.size(40.dp).border(1.dp, Line, CircleShape), contentAlignment = Alignment.Center) {
            // The label becomes the content description for accessibility services, because Symbol
            // draws on a Canvas with no semantics of its own.
            Box(Modifier.semantics { contentDescription = label }) {
                Symbol(glyph = glyph, tint = tint, size = 19)
            }
        }
    }
}

@Composable
fun Avatar(companion: Companion, size: Int) {
    // Clipping a square of size dp to CircleShape makes a round avatar. The alignment has
    // horizontal bias 0 (centered) and vertical bias -0.52, a little over halfway from center (0)
    // toward the top edge (-1).
    Portrait(companion = companion, modifier = Modifier.size(size.dp).clip(CircleShape), alignment = BiasAlignment(0f, -0.52f))
}

@Composable
fun Heading(text: String, size: Int = 46, modifier: Modifier = Modifier, centered: Boolean = false) {
    // The line height is always 5 sp more than the font size, so the default 46 gives 51 sp.
    Text(text = text, modifier = modifier, color = Ink, fontSize = size.sp, fontWeight = FontWeight.Bold, textAlign = if (centered) TextAlign.Center else TextAlign.Start, lineHeight = (size + 5).sp)
}

@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, glyph: Glyph? = null) {
    // heightIn sets only a minimum, so a long or wrapped label can make the button taller than 50
    // dp.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Peach, contentColor = Night, disabledContainerColor = PanelHigh, disabledContentColor = Muted),
    ) {
        Text(label, fontWeight = FontWeight.Bold)
        glyph?.let {
            Spacer(Modifier.width(10.dp))
            // The glyph's tint is switched by hand to match the button's content colors, Night
            // when enabled and Muted when disabled, because Symbol does not read the button's
            // content color.
            Symbol(it, tint = if (enabled) Night else Muted, size = 18)
        }
    }
}

@Composable
fun Pill(label: String, color: Color, background: Color, glyph: Glyph? = null) {
    // background comes before padding in the chain, so the capsule fill covers the padded area
    // around the glyph and text.
    Row(
        modifier = Modifier.background(background, CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        glyph?.let { Symbol(it, tint = color, size = 13) }
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ScreenBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button uses ActionIcon's default Ink tint; the title beside it sets no color
        // and so takes whatever content color encloses the bar.
        ActionIcon(Glyph.Back, "Back", onBack)
        Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
}
