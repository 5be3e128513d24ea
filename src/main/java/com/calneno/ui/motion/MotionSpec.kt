/*
 * Defines shared Compose animation timings and two composable helpers built on them: a
 * press-driven scale value and a staggered fade-and-slide entrance. Both check the theme's
 * reduceMotion setting first. When it is on, they skip animation, returning a constant scale or
 * drawing the content unchanged.
 */
package com.calneno.ui.motion

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.calneno.ui.theme.AppTheme

import kotlinx.coroutines.delay

/** Shared animation specs. */
object MotionSpec {
    /**
     * Starts fast and slows to rest. Both tweens below use it.
     */
    val easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val snap: FiniteAnimationSpec<Float> = tween(durationMillis = 220, easing = easing)
    val press: FiniteAnimationSpec<Float> = spring(stiffness = 800f)
    val stagger: FiniteAnimationSpec<Float> = tween(durationMillis = 320, easing = easing)
}

@Composable
fun rememberPressScale(source: MutableInteractionSource): State<Float> {
    val settings = AppTheme.settings
    // Returns a constant 1, so callers can apply the result as a scale without checking the
    // setting.
    if (settings.reduceMotion) return remember { mutableFloatStateOf(1f) }
    val pressed by source.collectIsPressedAsState()
    // Shrinks to 96% while pressed and springs back to 1 on release.
    return animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = MotionSpec.press,
        label = "pressScale",
    )
}

@Composable
fun StaggeredIn(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val settings = AppTheme.settings
    if (settings.reduceMotion) {
        Box(modifier = modifier) { content() }
        return
    }
    val density = LocalDensity.current
    val offsetPx = with(density) { 24.dp.toPx() }
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so the entrance runs once when the item enters composition, not again when
    // index changes.
    LaunchedEffect(Unit) {
        // Staggers items by 40 ms per index. For example, index 3 waits 120 ms, while index 0
        // starts at once.
        if (index > 0) delay(index * 40L)
        shown = true
    }
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = MotionSpec.stagger,
        label = "stagger",
    )
    Box(
        modifier = modifier.graphicsLayer {
            // Doubling makes the item fully opaque by mid-animation. At progress 0.25, alpha is
            // 0.5.
            alpha = (progress * 2f).coerceIn(0f, 1f)
            // Slides up from 24 dp below its place. At progress 0.25, it sits 18 dp down.
            translationY = offsetPx * (1f - progress)
        },
    ) { content() }
}
