package com.altatix.navigation

/**
 * A library entry with a stable path `lib:<id>/<label>`, so a virtual file can be resolved
 * back to its entry.
 */
data class LibrarySource(
    val id: String,
    val uri: String,
    val adapterId: String,
    val label: String,
    val project: String = ""
) {
    /** Stable synthetic path for a virtual file belonging to this library. */
    val path: String get() = "$PREFIX$id/$label"

    val isFile: Boolean get() = uri.startsWith("file:")

    companion object {
        const val PREFIX = "lib:"
    }
}
