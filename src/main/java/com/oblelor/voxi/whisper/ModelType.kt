/*
 * Lists the selectable Whisper models with their labels and file names.
 */
package com.oblelor.voxi.whisper

enum class ModelType(val displayName: String, val fileName: String) {
    TINY("Tiny", "ggml-tiny.bin"),
    BASE("Base", "ggml-base.bin"),
    SMALL("Small", "ggml-small.bin"),
}
