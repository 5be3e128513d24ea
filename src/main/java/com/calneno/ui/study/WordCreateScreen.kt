/*
 * Renders a scrollable form for entering a new word, its meaning and an example, and passes the
 * three strings to StudyViewModel.saveWord. The three fields live in rememberSaveable state
 * created here and handed as state objects to WordCreateFields, so edits made there also drive the
 * save button's enabled check. The header, card and button enter through StaggeredIn with indices
 * 0, 1 and 2. The back icon calls onBack directly, while saving calls it from the lambda passed to
 * saveWord.
 */
package com.calneno.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.BackIcon
import com.calneno.ui.components.AppCard
import com.calneno.ui.motion.StaggeredIn
import com.calneno.ui.theme.AppTheme

@Composable
fun WordCreateScreen(
    viewModel: StudyViewModel,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts

    // rememberSaveable keeps the typed text across configuration changes, and the MutableState
    // objects themselves are passed down so WordCreateFields can write into them.
    val word = rememberSaveable { mutableStateOf("") }
    val meaning = rememberSaveable { mutableStateOf("") }
    val example = rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))

        // Header
        StaggeredIn(0, Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BackIcon(colors) }
                Spacer(Modifier.width(AppTheme.space.xs))
                Text("录入单词", style = texts.pageTitle)
            }
        }

        Spacer(Modifier.height(AppTheme.space.lg))

        // The fields inside this card share the same state objects that the save button below
        // reads.
        StaggeredIn(1, Modifier.fillMaxWidth()) {
            AppCard(Modifier.fillMaxWidth()) {
                WordCreateFields(word, meaning, example)
            }
        }

        Spacer(Modifier.height(AppTheme.space.xl))

        StaggeredIn(2, Modifier.fillMaxWidth()) {
            // The button is enabled only when word and meaning both contain non-whitespace text,
            // while example may stay empty; for example, word "cat" with meaning " " keeps it
            // disabled. Values go to saveWord exactly as typed, without trimming.
            AppButton(
                text = "保存单词",
                onClick = { viewModel.saveWord(word.value, meaning.value, example.value) { onBack() } },
                enabled = word.value.isNotBlank() && meaning.value.isNotBlank(),
            )
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
