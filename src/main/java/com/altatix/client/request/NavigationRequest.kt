package com.altatix.client.request

/** A place in a file to navigate from: the file's path (or a `lib:` ID), its text, a 0-based line and character. */
data class NavigationRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
)
