/*
 * Closed set of export states, letting observers switch over them exhaustively without an else
 * branch.
 */
package com.example.remote_camera.viewmodel

import android.net.Uri

sealed class ExportState {
    object Idle : ExportState()
    data class Exporting(val progress: Float) : ExportState()
    data class Success(val outputUri: Uri, val isHdr: Boolean = false) : ExportState()
    data class Error(val message: String) : ExportState()
}
