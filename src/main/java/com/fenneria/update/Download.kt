package com.fenneria.update

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/** Downloads [url] into [file], reporting progress 0..1 when the size is known. */
fun downloadTo(url: String, file: File, onProgress: (Double) -> Unit) {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 30_000
    try {
        if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
        val total = conn.contentLengthLong
        var done = 0L
        conn.inputStream.use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) onProgress(done.toDouble() / total)
                }
            }
        }
        onProgress(1.0)
    } finally {
        conn.disconnect()
    }
}

/** An APK is a zip archive with an AndroidManifest.xml entry. */
fun looksLikeApk(file: File): Boolean =
    file.length() > 0 && runCatching { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)
