package com.calneno.ui.study

/** One card, exactly as [QueueBuilder] needs it. [subject] scopes a confusable pair;
 *  items with a blank subject get no partners — see [QueueBuilder.confusablePairs]. */
data class QueueItem(
    val id: Long, 
    val urgency: Float, 
    val subject: String
)
