package com.fenneria.data

/** Absolute URLs pass through; bare paths are joined to the server base. */
fun String?.toMediaUrl(): String? {
    if (isNullOrBlank()) return null
    if (startsWith("http://") || startsWith("https://")) return this
    // Trimming gives one slash: "a.png" and "/a.png" both become base + "/a.png".
    val base = ServerConfig.base.trimEnd('/')
    return if (startsWith("/")) "$base$this" else "$base/$this"
}
