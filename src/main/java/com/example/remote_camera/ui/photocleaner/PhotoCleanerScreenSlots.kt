package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R
import com.example.remote_camera.ui.components.PermissionExplanation

// Navigation icon for the top bar: black "Back" chevron.
internal val backNavigationIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronLeft,
        contentDescription = "Back",
        tint = Color.Black
    )
}

// Content of the "grant permission" button.
internal val grantPermissionButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u6388\u4e88\u6743\u9650")
}

// Explanation shown while the storage permission has not been granted.
internal val storagePermissionExplanation: @Composable AnimatedVisibilityScope.() -> Unit = {
    PermissionExplanation(
        stringResource(R.string.storage_permission_usage_title),
        stringResource(R.string.storage_permission_usage_reason)
    )
}
