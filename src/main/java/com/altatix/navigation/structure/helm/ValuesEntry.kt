package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/**
 * One positioned entry: [path] are the keys leading to it, [key] locates the key in the source,
 * [valueSpan] locates the value when known, and [value] is the value text.
 */
data class ValuesEntry(
    val path: List<String>,
    val key: Span,
    val valueSpan: Span?,
    val value: String,
)
