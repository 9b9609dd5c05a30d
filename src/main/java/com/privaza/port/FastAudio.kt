/*
 * Three audio modes, each carrying the label shown for it.
 */
package com.privaza.port

enum class FastAudio(val label: String) { NORMAL("Normal"), SILENT("Silent"), FAST("Fast audio") }
