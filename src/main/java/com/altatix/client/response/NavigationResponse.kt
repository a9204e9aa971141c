package com.altatix.client.response

/** Where a navigation led: a [status] (`resolved`, `not-found`, `unavailable`, `stale`) and its targets. */
data class NavigationResponse(
    val status: String,
    val targets: List<NavigationTargetResponse> = emptyList(),
    val message: String? = null,
    /** The language server or navigator that answered. */
    val server: String? = null,
)

/** A place to go to; 0-based lines and characters. An [external] target's path is a `lib:` ID. */
data class NavigationTargetResponse(
    val path: String,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val external: Boolean,
    val label: String,
    val kind: String? = null,
    val note: String? = null,
)
