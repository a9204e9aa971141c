package com.altatix.client.request

/** A hierarchy to open at a place: [kind] `type` or `call`, and the [direction] to go. */
data class HierarchyRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
    val kind: String,
    val direction: String,
) {
    /** The place the hierarchy is opened at. */
    fun place() = NavigationRequest(file, text, line, character)
}
