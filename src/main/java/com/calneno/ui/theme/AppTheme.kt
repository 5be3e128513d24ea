/*
 * Defines the app's design tokens and supplies them to composables. AppTheme(settings, content)
 * places the light palette, the text styles built from it and the settings into static composition
 * locals. It then wraps content in MaterialTheme, using a colour scheme mapped from the same
 * palette. The AppTheme object reads those locals back for any composable beneath. Spacing, radii,
 * size and elevation are fixed values on the object. Read outside an AppTheme call, colors, texts
 * and settings fall back to the locals' defaults: the light palette, its texts and a default
 * AppSettings.
 */
package com.calneno.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calneno.data.AppSettings

/** Text styles by role. */
data class AppTexts(
    val pageTitle: TextStyle,
    val largeTitle: TextStyle,
    val cardTitle: TextStyle,
    val body: TextStyle,
    val aux: TextStyle,
    val caption: TextStyle,
    val statValue: TextStyle,
    val heroNumber: TextStyle,
)

/**
 * pageH is the horizontal page padding, used for example by StudyHomeScreen.
 */
data class AppSpace(val xs: Dp, val sm: Dp, val md: Dp, val lg: Dp, val xl: Dp, val pageH: Dp, val card: Dp)
data class AppRadius(val sm: Dp, val md: Dp, val lg: Dp, val xl: Dp)
data class AppSize(val pill: Dp)
data class AppElevation(val none: Dp, val hairline: Dp)

val LightAppColors = AppColors(
    background = Color(0xFFF6F5F2), card = Color(0xFFFFFFFF),
    primaryText = Color(0xFF1C1B1F), secondaryText = Color(0xFF6B6870),
    accent = Color(0xFF3F5BD8), accentSoft = Color(0xFFE3E8FB), accentInk = Color(0xFF243A9E), onAccent = Color.White,
    success = Color(0xFF2E8B57), successSoft = Color(0xFFDFF3E6), successInk = Color(0xFF1D5E3A),
    gold = Color(0xFFC9962B), goldSoft = Color(0xFFFBF0D6), goldInk = Color(0xFF7A5710),
    warning = Color(0xFFD2453B), warningSoft = Color(0xFFFBE3E1), warningInk = Color(0xFF8E221B),
    divider = Color(0xFFE4E2DE), heatIdle = Color(0xFFEDEBE7), lightbox = Color(0xCC000000),
    glassTint = Color(0x33FFFFFF), glassSpec = Color(0x66FFFFFF),
)

/**
 * Font size is given in sp. Weight defaults to Normal, so only titles and numbers pass a heavier
 * weight.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal, color: Color) =
    TextStyle(fontSize = size.sp, fontWeight = weight, color = color)

/**
 * Every style takes its colour from c, so another palette would yield matching texts. Titles, body
 * and numbers use primaryText, while aux and caption use secondaryText.
 */
private fun textsFor(c: AppColors) = AppTexts(
    pageTitle = style(22, FontWeight.SemiBold, c.primaryText),
    largeTitle = style(28, FontWeight.Bold, c.primaryText),
    cardTitle = style(17, FontWeight.SemiBold, c.primaryText),
    body = style(15, color = c.primaryText),
    aux = style(13, color = c.secondaryText),
    caption = style(11, color = c.secondaryText),
    statValue = style(20, FontWeight.SemiBold, c.primaryText),
    heroNumber = style(34, FontWeight.Bold, c.primaryText),
)

/**
 * With staticCompositionLocalOf, providing a new value recomposes the whole provided subtree
 * rather than only its readers, which suits values that seldom change.
 */
private val LocalAppColors = staticCompositionLocalOf { LightAppColors }
private val LocalAppTexts = staticCompositionLocalOf { textsFor(LightAppColors) }
private val LocalAppSettings = staticCompositionLocalOf { AppSettings() }

/** The app's design tokens, read inside [AppTheme]. */
object AppTheme {
    val colors: AppColors @Composable @ReadOnlyComposable get() = LocalAppColors.current
    val texts: AppTexts @Composable @ReadOnlyComposable get() = LocalAppTexts.current
    val settings: AppSettings @Composable @ReadOnlyComposable get() = LocalAppSettings.current
    /**
     * These are plain values rather than composition locals, so they can be read outside
     * composition and are the same under every provider.
     */
    val space = AppSpace(xs = 4.dp, sm = 8.dp, md = 12.dp, lg = 16.dp, xl = 24.dp, pageH = 16.dp, card = 16.dp)
    val radius = AppRadius(sm = 6.dp, md = 10.dp, lg = 16.dp, xl = 24.dp)
    val size = AppSize(pill = 48.dp)
    val elevation = AppElevation(none = 0.dp, hairline = 1.dp)
}

/** Provides the tokens and the current [settings] (reduceMotion, scheduling) to [content]. */
@Composable
fun AppTheme(settings: AppSettings = AppSettings(), content: @Composable () -> Unit) {
    // The light palette is the only one used here; nothing in settings selects the colours.
    val colors = LightAppColors
    CompositionLocalProvider(
        LocalAppColors provides colors,
        LocalAppTexts provides textsFor(colors),
        LocalAppSettings provides settings,
    ) {
        // MaterialTheme gets the same accent, background, card, text and warning colours, so
        // Material components match the app's own tokens.
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = colors.accent, onPrimary = colors.onAccent, background = colors.background,
                surface = colors.card, onSurface = colors.primaryText, error = colors.warning,
            ),
            content = content,
        )
    }
}
