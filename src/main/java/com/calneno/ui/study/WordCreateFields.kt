/*
 * Lays out three full-width text fields in a column, with md spacing between them. Each field
 * shows its MutableState's value and writes every edit straight back into it. The caller therefore
 * owns the text and reads the latest input from the same states. Input is passed through
 * unchanged, so an untouched example stays an empty string.
 */
package com.calneno.ui.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.calneno.ui.components.AppTextField
import com.calneno.ui.theme.AppTheme

/** 录入单词的三栏：单词、释义、例句（选填）；直接改传入的状态。 */
@Composable
fun WordCreateFields(
    word: MutableState<String>,
    meaning: MutableState<String>,
    example: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth()) {
        AppTextField(
            value = word.value,
            onValueChange = { word.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "例如 abandon",
            label = "单词",
        )
        // Spacers sit only between fields, so there is no gap after the last one.
        Spacer(Modifier.height(AppTheme.space.md))
        AppTextField(
            value = meaning.value,
            onValueChange = { meaning.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "中文释义",
            label = "释义",
        )
        Spacer(Modifier.height(AppTheme.space.md))
        AppTextField(
            value = example.value,
            onValueChange = { example.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "可不填",
            label = "例句（选填）",
        )
    }
}
