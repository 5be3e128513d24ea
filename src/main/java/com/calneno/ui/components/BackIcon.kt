package com.calneno.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.calneno.ui.theme.AppColors

/** The back arrow of the page headers. */
@Composable
fun BackIcon(colors: AppColors) = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.primaryText)
