/*
 * Holds one recording's length, its transcribed segments and whether transcription is still
 * running.
 */
package com.oblelor.voxi.data

import java.util.UUID

data class Recording(
    val id: UUID = UUID.randomUUID(),
    val durationMs: Long,
    val segments: List<String> = emptyList(),
    val isProcessing: Boolean = false,
) {
    val fullText get() = segments.joinToString("").trim()
}
