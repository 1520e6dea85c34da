/*
 * Copies a recording's full text to the system clipboard when this function-typed action is
 * invoked.
 */
package com.oblelor.voxi.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.oblelor.voxi.data.Recording

internal class CopyRecordingAction(private val ctx: Context, private val recording: Recording) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "voxi"; pasting yields fullText.
        cm.setPrimaryClip(ClipData.newPlainText("voxi", recording.fullText))
    }
}
