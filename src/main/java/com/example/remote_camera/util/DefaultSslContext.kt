package com.example.remote_camera.util

import android.util.Log
import java.security.SecureRandom
import javax.net.ssl.SSLContext

// Uses the platform's default trust managers, so server certificates are validated
internal val defaultSslContext: SSLContext by lazy {
    // Lazy: built on first access; if init throws, the exception is logged and rethrown, and the
    // next access retries.
    try {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, null, SecureRandom())
        sslContext
    } catch (e: Exception) {
        Log.e("APIService", "Failed to create SSL context", e)
        throw e
    }
}
