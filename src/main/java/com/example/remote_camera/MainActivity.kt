/*
 * Runs the app's one-time setup and then shows the Compose UI. The storage, auth, WeChat and log
 * managers are initialised first, before the lifecycle observer is registered, so every later
 * check runs against managers that are already set up. The observer handles start-up and
 * foreground work. The server sync is gated on a stored privacy flag, while the system-time and
 * proxy checks run on both ON_CREATE and ON_RESUME, each given lifecycleScope so their work is
 * tied to this activity.
 */
package com.example.remote_camera

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.example.remote_camera.ui.navigation.MainScreen
import com.example.remote_camera.ui.theme.FoteeTheme
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.ProxyChecker
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.SystemTimeChecker
import com.example.remote_camera.util.WeChatManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化 StorageManager
        StorageManager.init(this)
        
        // 初始化 AuthManager
        AuthManager.init(this)
        
        // 初始化 WeChatManager
        WeChatManager.init(this)
        
        // 初始化 LogHelper
        LogHelper.init(this)
        
        // 监听 Activity 生命周期
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                // The observer is added inside onCreate, while the lifecycle is still INITIALIZED,
                // so this branch fires once the lifecycle reaches CREATED. On a cold start
                // ON_RESUME then follows, so the time and proxy checks run once in each branch.
                Lifecycle.Event.ON_CREATE -> {
                    // 应用启动时检查隐私协议同意状态
                    lifecycleScope.launch {
                        // The flag is read from private "app_preferences" with a default of false.
                        // If the key is missing, no sync happens. Because this runs in
                        // lifecycleScope.launch, the work is cancelled if the activity is
                        // destroyed.
                        val sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)
                        val hasAgreedPrivacy = sharedPreferences.getBoolean("has_agreed_privacy", false)
                        if (hasAgreedPrivacy) {
                            // 首先从服务器同步存储数据
                            StorageManager.syncFromServer()
                        } else {
                            Log.d("MainActivity", "隐私协议未同意，不同步存储数据")
                        }
                    }
                    // 检查系统时间
                    SystemTimeChecker.checkSystemTime(this@MainActivity, lifecycleScope)
                    // 检测代理
                    ProxyChecker.checkProxy(this@MainActivity, lifecycleScope)
                }
                // Fires on every return to the foreground, not only the first, so membership, time
                // and proxy state are re-checked each time the user comes back.
                Lifecycle.Event.ON_RESUME -> {
                    // 当应用从后台回到前台时刷新会员状态
                    AuthManager.refreshMembershipStatus()
                    // 检查系统时间
                    SystemTimeChecker.checkSystemTime(this@MainActivity, lifecycleScope)
                    // 检测代理
                    ProxyChecker.checkProxy(this@MainActivity, lifecycleScope)
                }
                else -> {}
            }
        })
        
        // Edge-to-edge is enabled before setContent, so the Compose tree is laid out under the
        // system bars from its first frame.
        enableEdgeToEdge()
        setContent {
            FoteeTheme {
                MainScreen(modifier = Modifier.fillMaxSize())
            }
        }
    }
}
