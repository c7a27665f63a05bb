package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat

/**
 * 权限管理辅助类
 */
object PermissionManager {
    
    /**
     * 检查权限是否已授予
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 使用 Composable 副作用请求权限
     */
    @Composable
    fun RequestPermissionEffect(
        permission: String,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Registered during composition; the callback reports the user's grant or denial as a
        // Boolean.
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        }
        
        // Launching is deferred to an effect because a launcher cannot be launched during
        // composition; keyed on the permission, it asks once and not on every recomposition.
        LaunchedEffect(permission) {
            launcher.launch(permission)
        }
    }
}
