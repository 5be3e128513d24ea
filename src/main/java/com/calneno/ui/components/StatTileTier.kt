package com.calneno.ui.components

/**
 * 스탯 타일의 시각 위계. [StatTile] 의 `tier` 로 전달된다.
 *   - [Primary] — 기본 위계. 기본 34sp + primaryText + border alpha 0.6.
 *   - [Reference] — 값 크기(26sp)·값 색(secondaryText)을 낮추고
 *     테두리를 더 연하게(alpha 0.4) 하되 카드 형태·라벨은 유지한다.
 */
enum class StatTileTier {
    /** 기본 위계. */
    Primary,

    /** 더 약한 위계(작은 값 + 연한 테두리). */
    Reference,
}
