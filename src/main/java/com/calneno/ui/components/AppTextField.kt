package com.calneno.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One-line field in the same underline style as [AppMultilineTextField]. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    label: String? = null,
) = AppMultilineTextField(value, onValueChange, modifier, label, placeholder, minLines = 1)
