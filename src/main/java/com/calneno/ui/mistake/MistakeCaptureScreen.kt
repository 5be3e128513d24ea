/*
 * Collects a mistake from a camera preview, a gallery pick or a handed-off share. Every photo is
 * first written to the cache directory, and the user can drag rectangles or ellipses over it to
 * hide the answer. Shapes are stored as fractions of the photo's size so they fit the image at any
 * display size. A new photo clears them. On save, the shapes become OcclusionColumns: kind 0 with
 * empty extra when there are none, otherwise kind 1 with their JSON. The columns go to
 * MistakeViewModel.saveCapture together with the photo file, subject, note and confidence.
 */
package com.calneno.ui.mistake

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.calneno.data.memory.Confidence
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.AppMultilineTextField
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.AppTextField
import com.calneno.ui.theme.AppTheme
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 拍错题：拍照或从相册选图，填科目和笔记，可在照片上拖出遮挡答案的形状。
 * [auto] 表示从分享图片进入，此时取 [MistakeCaptureHandoff] 里的图片和预填文字。
 */
@Composable
fun MistakeCaptureScreen(
    mistakeViewModel: MistakeViewModel,
    auto: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
    initialSubject: String = "",
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val space = AppTheme.space
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These fields use rememberSaveable and are restored with the screen. The saving flag and the
    // shapes list below use plain remember and start over instead.
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    var subject by rememberSaveable { mutableStateOf(initialSubject) }
    var note by rememberSaveable { mutableStateOf("") }
    var sure by rememberSaveable { mutableStateOf(false) }
    var editorShape by rememberSaveable { mutableStateOf(EditorShape.RECT) }
    var saving by remember { mutableStateOf(false) }
    val shapes = remember { mutableStateListOf<OcclusionShape>() }

    // Keyed on auto, so this runs once per value. A note already typed or restored is kept rather
    // than replaced by the handed-off text.
    LaunchedEffect(auto) {
        if (auto) MistakeCaptureHandoff.take()?.let { (file, text) ->
            photoPath = file.path
            if (note.isEmpty()) note = text
        }
    }
    // GetContent gives null when the user backs out, and then nothing changes. Shapes are cleared
    // because their fractions describe the previous photo.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { photoPath = copyToCache(context, uri).path; shapes.clear() }
    }
    // TakePicturePreview returns a small Bitmap, or null on cancel. It is written to the cache so
    // the screen holds only a path.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) scope.launch { photoPath = saveToCache(context, bitmap).path; shapes.clear() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = space.pageH),
        verticalArrangement = Arrangement.spacedBy(space.md),
    ) {
        PageHeader(if (auto) "收下分享的错题" else "拍错题", onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            // TakePicturePreview takes no input, so the launch argument is null.
            AppButton("拍照", onClick = { take.launch(null) }, modifier = Modifier.weight(1f), secondary = true)
            AppButton("从相册选", onClick = { pick.launch("image/*") }, modifier = Modifier.weight(1f), secondary = true)
        }
        // Shape editing is offered only once there is a photo to draw on.
        photoPath?.let { path ->
            Text("在照片上拖动，遮住答案", style = texts.aux)
            Row(horizontalArrangement = Arrangement.spacedBy(space.sm), verticalAlignment = Alignment.CenterVertically) {
                ChoicePill("矩形", editorShape == EditorShape.RECT) { editorShape = EditorShape.RECT }
                ChoicePill("椭圆", editorShape == EditorShape.ELLIPSE) { editorShape = EditorShape.ELLIPSE }
                Spacer(Modifier.width(space.sm))
                // Undo removes only the most recently drawn shape.
                if (shapes.isNotEmpty()) ChoicePill("撤销遮挡", false) { shapes.removeAt(shapes.lastIndex) }
            }
            // The editor always draws its shapes covered, so the user sees exactly what will be
            // hidden.
            OcclusionPhoto(
                file = File(path),
                shapes = shapes,
                covered = true,
                overlay = Modifier
                    .semantics { contentDescription = "遮挡编辑区" }
                    .pointerInput(editorShape) {
                        // pointerInput is keyed on editorShape, so changing the choice restarts
                        // this block and the new drags read the current kind. start and end are
                        // reset on each drag start.
                        var start = Offset.Zero
                        var end = Offset.Zero
                        // onDrag sums the deltas into end and consumes each change, so the page's
                        // vertical scroll doesn't move while a shape is drawn. On release, the
                        // overlay's pixel size converts the drag to fractions.
                        detectDragGestures(
                            onDragStart = { start = it; end = it },
                            onDrag = { change, drag -> change.consume(); end += drag },
                            onDragEnd = {
                                shapes.add(shapeFromDrag(editorShape, start, end, size.width.toFloat(), size.height.toFloat()))
                            },
                        )
                    },
            )
        }
        AppTextField(value = subject, onValueChange = { subject = it }, label = "科目", placeholder = "如：数学")
        AppMultilineTextField(value = note, onValueChange = { note = it }, label = "笔记", placeholder = "错因、正确思路…")
        Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            ChoicePill("当时没把握", !sure) { sure = false }
            ChoicePill("当时很确定", sure) { sure = true }
        }
        // Saving needs a subject and either a photo or a note. saving is set first so the disabled
        // button blocks a second tap during the save. "Sure" maps to Confidence.SURE and anything
        // else to GUESS.
        AppButton(
            text = "保存错题",
            enabled = !saving && subject.isNotBlank() && (photoPath != null || note.isNotBlank()),
            onClick = {
                saving = true
                val columns =
                    if (shapes.isEmpty()) OcclusionColumns(kind = 0, extra = "")
                    else OcclusionColumns(kind = 1, extra = shapesToJson(shapes))
                mistakeViewModel.saveCapture(
                    photo = photoPath?.let(::File),
                    subject = subject,
                    note = note,
                    columns = columns,
                    confidence = if (sure) Confidence.SURE else Confidence.GUESS,
                    onSaved = onDone,
                )
            },
        )
        Spacer(Modifier.height(space.xl))
    }
}

/** A tappable pill for one choice (subject, filter); the selected one is accent-coloured. */
@Composable
internal fun ChoicePill(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // Selection shows only as colour. Tapping a pill that is already selected still calls onClick.
    AppPill(
        container = if (selected) colors.accentSoft else colors.card,
        ink = if (selected) colors.accentInk else colors.secondaryText,
        label = label,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** The shape a drag from [start] to [end] draws on a [w] x [h] photo, normalized to 0..1. */
internal fun shapeFromDrag(kind: EditorShape, start: Offset, end: Offset, w: Float, h: Float): OcclusionShape {
    // min and max make the drag direction irrelevant, and coerceIn keeps drags past the edge
    // inside 0..1. For example, on a 200 by 100 overlay a drag from (150,80) to (50,20) gives x
    // 0.25..0.75 and y 0.2..0.8.
    val x1 = (minOf(start.x, end.x) / w).toDouble().coerceIn(0.0, 1.0)
    val x2 = (maxOf(start.x, end.x) / w).toDouble().coerceIn(0.0, 1.0)
    val y1 = (minOf(start.y, end.y) / h).toDouble().coerceIn(0.0, 1.0)
    val y2 = (maxOf(start.y, end.y) / h).toDouble().coerceIn(0.0, 1.0)
    return when (kind) {
        EditorShape.RECT -> OcclusionShape.Rect(x1, y1, x2, y2)
        // Continuing that example, the ellipse is centred at (0.5, 0.5) with radii 0.25 and 0.3:
        // half the box's width and height.
        EditorShape.ELLIPSE -> OcclusionShape.Ellipse((x1 + x2) / 2, (y1 + y2) / 2, abs(x2 - x1) / 2, abs(y2 - y1) / 2)
    }
}

/** Copies a picked image into the cache, where the capture keeps its photo until saving. */
private suspend fun copyToCache(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
    // Files are named by the current millisecond, and only the returned path is kept by the
    // screen.
    val file = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
    // use closes both streams, including when the copy throws.
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    file
}

/** Writes a camera preview into the cache as JPEG. */
private suspend fun saveToCache(context: Context, bitmap: Bitmap): File = withContext(Dispatchers.IO) {
    val file = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
    // JPEG quality 90 of 100.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    file
}
