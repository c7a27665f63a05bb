package com.example.remote_camera.ui.videoselector

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.remote_camera.R
import com.example.remote_camera.util.CacheDirHelper
import com.example.remote_camera.util.VideoFrameExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller receives exactly one onVideoSelected call per picker result: null for a cancelled
 * pick or a failed copy, otherwise a Uri for the temp copy.
 */
@Composable
fun VideoSelector(
    onVideoSelected: (Uri?) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Both values live in Compose state so that changes from the coroutine recompose the overlay
    // below.
    var isCopying by remember { mutableStateOf(false) }
    var copyProgress by remember { mutableStateOf(0f) }
    
    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Show loading overlay and start copying
            isCopying = true
            copyProgress = 0f
            
            // The coroutine runs in rememberCoroutineScope, so it is cancelled if VideoSelector
            // leaves composition before the copy ends.
            coroutineScope.launch(Dispatchers.Main) {
                // Cleaning runs before the copy so that the previous temp video is removed rather
                // than overwritten or left behind.
                val fileUri = withContext(Dispatchers.IO) {
                    // Clean old files before copying new video
                    CacheDirHelper.cleanTempCacheDir(context)
                    
                    val tempFile = VideoFrameExporter.copyVideoToTemp(
                        context,
                        uri,
                        { progress ->
                            // Update progress on main thread
                            coroutineScope.launch(Dispatchers.Main) {
                                // State is written from Main, not from the IO thread that reports
                                // progress.
                                copyProgress = progress
                            }
                        }
                    )
                    if (tempFile != null) {
                        Uri.parse("file://${tempFile.absolutePath}")
                    } else {
                        null
                    }
                }
                
                Log.d("VideoSelector", "fileUri: ${fileUri}")
                onVideoSelected(fileUri)
                
                // Hide loading overlay
                isCopying = false
                // Resetting to 0 makes the next pick start its percentage text from the plain
                // message.
                copyProgress = 0f
            }
        } else {
            onVideoSelected(null)
        }
    }

    // With a Unit key the picker opens once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        launcher.launch("video/*")
    }

    // Show loading overlay that blocks interaction
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (isCopying) {
            // Truncates toward zero, so 0.427 becomes 42, and anything below 0.01 becomes 0 and
            // shows the message without a percentage.
            val progressPercent = (copyProgress * 100).toInt()
            val message = if (progressPercent > 0) {
                stringResource(R.string.processing_initializing_progress, progressPercent)
            } else {
                stringResource(R.string.processing_initializing)
            }
            ProcessingOverlay(text = message, progress = copyProgress)
        } else {
            // Show overlay while waiting for the file picker
            ProcessingOverlay(text = stringResource(R.string.processing_initializing))
        }
    }
}

@Composable
private fun ProcessingOverlay(
    text: String,
    progress: Float = 0f,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { /* Consume clicks */ },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A negative progress selects the indeterminate spinner, and any value of 0 or more
            // draws a determinate ring.
            if (progress >= 0f) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(32.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = text,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}
