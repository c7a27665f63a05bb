/*
 * Content-type function that returns null for every item it receives.
 */
package com.example.remote_camera.ui.photocleaner

object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?) = null }
