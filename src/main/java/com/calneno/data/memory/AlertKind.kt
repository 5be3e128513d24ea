/*
 * Enumerates three alert kinds, covering retention drops, load spikes and due-now items.
 */
package com.calneno.data.memory

enum class AlertKind { RETENTION_DROP, LOAD_SPIKE, DUE_NOW }
