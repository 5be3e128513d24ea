/*
 * Shows a full-screen celebration when a contract is completed. ContractRitualDialog places
 * ContractRitualLayer in a dialog that closes on back press but ignores outside taps, and draws
 * ConfettiBurst over the layer. The layer's fade, scale and upward slide all follow one 0-to-1
 * value from rememberRitualEntrance. It shows a gold card with the habit name, optional promise,
 * progress count and signature line, then an optional position line and a button. Back press and
 * the button both call the same onDismiss.
 */
package com.calneno.ui.habit

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.calneno.data.entity.Contract
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.ConfettiBurst
import com.calneno.ui.motion.MotionSpec
import com.calneno.ui.theme.AppTheme

/**
 * Contract-completed ritual overlay: a full-screen dialog with the ritual layer and a confetti burst on top.
 */
@Composable
fun ContractRitualDialog(
    contract: Contract,
    habitName: String,
    completedCount: Int,
    positionLine: String?,
    onDismiss: () -> Unit,
) {
    // With usePlatformDefaultWidth off, the content can span the whole window width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            ContractRitualLayer(
                contract = contract,
                habitName = habitName,
                completedCount = completedCount,
                positionLine = positionLine,
                onDismiss = onDismiss,
            )
            // Declared after the layer so it draws above it. matchParentSize takes the Box's size
            // without changing how the Box measures itself.
            ConfettiBurst(contract.id, Modifier.matchParentSize())
        }
    }
}

/**
 * Builds the opaque ritual screen. Its entrance animation is applied through graphicsLayer, so the
 * layout itself never changes size while animating.
 */
@Composable
fun ContractRitualLayer(
    contract: Contract,
    habitName: String,
    completedCount: Int,
    positionLine: String?,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val radius = AppTheme.radius
    val space = AppTheme.space
    val shape = RoundedCornerShape(radius.lg)
    // The delegated read happens inside the graphicsLayer block, so each animation frame updates
    // only the layer properties and does not recompose this function.
    val progress by rememberRitualEntrance()
    // Converts the lg spacing into pixels, because translationY takes pixels rather than dp.
    val shiftPx = with(LocalDensity.current) { space.lg.toPx() }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            // Swallows taps so they don't fall through the layer.
            .pointerInput(Unit) { detectTapGestures(onTap = { }) }
            .graphicsLayer {
                // Alpha rises twice as fast as progress and is capped at 1. Progress 0.25 gives
                // alpha 0.5, and from 0.5 on the layer is fully opaque while scale and slide keep
                // moving.
                alpha = (progress * 2f).coerceIn(0f, 1f)
                // Scale runs from 0.94 at progress 0 to 1.0 at progress 1. For example, progress
                // 0.5 gives 0.97.
                val scale = 0.94f + progress * 0.06f
                scaleX = scale
                scaleY = scale
                // Starts shiftPx below the final position and slides up to zero offset.
                translationY = (1f - progress) * shiftPx
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.space.pageH),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f, fill = false) lets the card shrink and scroll when its content is taller
            // than the space left, so the button below stays on screen. clip comes before
            // background so the fill is rounded. verticalScroll comes before padding so the
            // padding scrolls along with the text.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .clip(shape)
                    .background(colors.goldSoft)
                    .border(1.dp, colors.gold, shape)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppTheme.space.lg, vertical = AppTheme.space.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "契约达成",
                    textAlign = TextAlign.Center,
                    style = texts.largeTitle.copy(color = colors.goldInk),
                )
                Spacer(Modifier.height(AppTheme.space.md))
                Text(
                    habitName,
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = texts.cardTitle,
                )
                // A blank promise skips both the quoted text and its spacer.
                if (contract.promiseText.isNotBlank()) {
                    Spacer(Modifier.height(AppTheme.space.sm))
                    Text(
                        "「${contract.promiseText}」",
                        Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = texts.body,
                    )
                }
                Spacer(Modifier.height(AppTheme.space.md))
                // Both counts are shown as given, with no clamping, so a count above goalCount
                // appears unchanged.
                Text(
                    "进度 $completedCount/${contract.goalCount} 次",
                    textAlign = TextAlign.Center,
                    style = texts.aux.copy(color = colors.goldInk, fontWeight = FontWeight.Medium),
                )
                Spacer(Modifier.height(AppTheme.space.xs))
                Text(
                    contractRitualSignatureLine(contract),
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = texts.caption,
                )
            }
            Spacer(Modifier.height(AppTheme.space.lg))
            // When positionLine is null, both the line and its spacer are left out.
            if (positionLine != null) {
                Text(
                    positionLine,
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = texts.caption.copy(color = colors.secondaryText),
                )
                Spacer(Modifier.height(AppTheme.space.sm))
            }
            AppButton("收下", onDismiss)
            Spacer(Modifier.height(AppTheme.space.lg))
        }
    }
}

/**
 * Entrance progress from 0 to 1, animated with [MotionSpec.snap]. With reduced motion on, the ritual
 * shows at its final state right away.
 */
@Composable
fun rememberRitualEntrance(): State<Float> {
    // With reduced motion on, progress is a constant 1. graphicsLayer then gives alpha 1, scale 1
    // and no offset from the first frame.
    if (AppTheme.settings.reduceMotion) return remember { mutableFloatStateOf(1f) }
    // shown starts false, so the first composition targets 0. The effect then flips it to true and
    // animateFloatAsState animates from 0 to 1. Without the flip, the initial target would already
    // be 1 and nothing would animate.
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown.value = true }
    return animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = MotionSpec.snap,
        label = "contractRitualEntrance",
    )
}
