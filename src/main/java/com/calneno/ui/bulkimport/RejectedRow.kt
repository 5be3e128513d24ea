/*
 * Renders one rejected import line as a card: line number and reason in warning ink, then the
 * original text cut to two lines with an ellipsis.
 */
package com.calneno.ui.bulkimport

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.calneno.ui.components.AppCard
import com.calneno.ui.theme.AppTheme
import com.calneno.util.importer.RejectedLine

/** 待修正的一行：行号 + 原因，下面是原文。 */
@Composable
internal fun RejectedRow(line: RejectedLine) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            Text("第 ${line.sourceLine} 行：${line.reason}", style = texts.caption, color = colors.warningInk)
            // Long lines are clipped so a large paste keeps the rejected list compact.
            Text(line.text, style = texts.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
