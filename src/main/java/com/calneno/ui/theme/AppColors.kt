package com.calneno.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用的语义色。*Soft / *Ink 为同一语义的「淡底 / 浓字」配对。
 */
data class AppColors(
    val background: Color,      // 页面底
    val card: Color,            // 卡面、浮层
    val primaryText: Color,     // 主文字
    val secondaryText: Color,   // 次级 / 弱说明
    val accent: Color,          // 强调色：主按钮等
    val accentSoft: Color,      // accent 淡底
    val accentInk: Color,       // accent 浓字
    val onAccent: Color,        // accent 上的文字
    val success: Color,         // 正确、完成态
    val successSoft: Color,     // success 淡底
    val successInk: Color,      // success 浓字
    val gold: Color,            // 金色高光
    val goldSoft: Color,        // gold 淡底
    val goldInk: Color,         // gold 浓字
    val warning: Color,         // 告诫
    val warningSoft: Color,     // warning 淡底
    val warningInk: Color,      // warning 浓字
    val divider: Color,         // 分割线
    val heatIdle: Color,        // 热力图未学格
    val lightbox: Color,        // 灯箱遮罩底
    val glassTint: Color,       // 液态玻璃：面板内填色
    val glassSpec: Color,       // 液态玻璃：镜面高光色
)
