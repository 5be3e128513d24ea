/*
 * Draws a one-shot confetti burst on a Canvas each time trigger changes, and draws nothing when
 * reduced motion is on. A seeded particle list is remembered per trigger, and an Animatable,
 * restarted by LaunchedEffect, runs progress from 0 to 1 over durationMillis. Each frame reads
 * that progress and places every started particle relative to an origin at half the width and 35%
 * of the height, moving outward, sagging under gravity, spinning and fading.
 */
package com.calneno.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import com.calneno.ui.motion.MotionSpec
import com.calneno.ui.theme.AppTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun ConfettiBurst(
    trigger: Any?,
    modifier: Modifier = Modifier,
    particleCount: Int = 90,
    durationMillis: Int = 1600,
) {
    // Returning here skips the remember and LaunchedEffect calls, so no animation runs while
    // reduced motion is on.
    if (AppTheme.settings.reduceMotion) return

    val colors = listOf(
        AppTheme.colors.accent,
        AppTheme.colors.success,
        AppTheme.colors.gold,
        AppTheme.colors.warning,
    )

    // Keyed on colors.size because colorIndex is drawn from that range and must stay a valid index
    // into colors.
    val particles = remember(trigger, particleCount, colors.size) {
        // Seeded from the trigger so the same trigger yields the same burst.
        val seed = (trigger?.hashCode() ?: 0) * 31L
        val random = Random(seed)
        List(particleCount) {
            val angle = random.nextFloat() * (2f * PI.toFloat())
            Particle(
                speed = 0.35f + random.nextFloat() * 0.75f,
                cosA = cos(angle),
                sinA = sin(angle),
                gravity = 0.018f + random.nextFloat() * 0.02f,
                widthFactor = 0.45f + random.nextFloat() * 0.4f,
                aspect = 1.1f + random.nextFloat() * 0.9f,
                spin = (random.nextFloat() - 0.5f) * 14f,
                colorIndex = random.nextInt(colors.size),
                delay = random.nextFloat() * 0.25f,
            )
        }
    }

    // Keyed on trigger, so a new trigger gets a fresh Animatable; the effect below also snaps it
    // to 0 before animating.
    val progress = remember(trigger) { Animatable(0f) }
    LaunchedEffect(trigger, durationMillis, particleCount) {
        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = durationMillis, easing = MotionSpec.easing),
        )
    }

    Canvas(modifier = modifier) {
        val t = progress.value
        // Nothing is drawn before the start or once progress reaches 1, so the burst disappears
        // when it finishes.
        if (t <= 0f || t >= 1f) return@Canvas

        val width = size.width
        val height = size.height
        val originX = width / 2f
        val originY = height * 0.35f

        for (p in particles) {
            // Each particle's own progress starts after its delay and still ends at t = 1, e.g.
            // with delay 0.2 and t 0.6, local = 0.4 / 0.8 = 0.5.
            val local = ((t - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
            if (local <= 0f) continue

            val distance = p.speed * local * width
            val x = originX + p.cosA * distance
            // Vertical travel is scaled by 0.8, and the gravity term grows with local squared, so
            // falling speeds up as the burst goes on.
            val y = originY + p.sinA * distance * 0.8f + (p.gravity * local * local * height * 0.4f)
            // Fades linearly over the last 30% of the particle's progress, e.g. local 0.85 gives
            // alpha 0.5.
            val alpha = if (local > 0.7f) (1f - local) / 0.3f else 1f

            val pieceWidth = p.widthFactor * 12.dp.toPx()
            val pieceHeight = pieceWidth * p.aspect
            // spin lies in [-7, 7), so a particle turns up to 2520 degrees by the end.
            val rotation = p.spin * local * 360f

            rotate(degrees = rotation, pivot = Offset(x, y)) {
                drawRect(
                    color = colors[p.colorIndex],
                    topLeft = Offset(x - pieceWidth / 2f, y - pieceHeight / 2f),
                    size = Size(pieceWidth, pieceHeight),
                    alpha = alpha,
                )
            }
        }
    }
}

private data class Particle(
    val speed: Float,
    val cosA: Float,
    val sinA: Float,
    val gravity: Float,
    val widthFactor: Float,
    val aspect: Float,
    val spin: Float,
    val colorIndex: Int,
    val delay: Float,
)
