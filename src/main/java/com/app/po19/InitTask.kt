/*
 * Loads the theme feed off the main thread. It first parses the cached file, if there is one. It
 * then downloads the feed from the URL in resources, overwrites the cache with it and parses it
 * again. Each parse that GetXController accepts posts onDone, with true only for the downloaded
 * copy, so onDone can run twice. The extensions report whether a package is installed and whether
 * the active network is connected.
 */
package com.app.po19

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

import com.app.po19.Scaffold.GetXController

import java.io.File
import java.net.URL

class InitTask(
    private val context: Context,
    private val file: File,
    private val onDone: (download: Boolean) -> Unit
) : Runnable {

    override fun run() {
        if (file.exists()) load(file.readText(), false)
        try {
            val text = URL(context.getString(R.string.themes_url)).readText()
            // The raw text is cached before it is parsed, so a download that cannot be parsed
            // still replaces the cache.
            file.writeText(text)
            load(text, true)
        } catch (e: Exception) {}
    }

    private fun load(text: String, download: Boolean) {
        try {
            if (GetXController.handleFile(context, text)) {
                // onDone is posted through GetXController.mHandler rather than called on this
                // Runnable's thread.
                GetXController.mHandler.post { onDone(download) }
            }
        } catch (e: Exception) {}
    }
}

fun Context.checkPackageInstalled(packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun Context.hasInternetConnection() =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
