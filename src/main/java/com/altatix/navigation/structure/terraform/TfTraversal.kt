package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/**
 * One reference inside a use list. [root] is what is named, such as `var` for an
 * input, and the [span] covers the root and every part. [container] is the block the
 * reference sits in, or null.
 */
data class TfTraversal(
    val root: TfLabel,
    val parts: List<TfLabel>,
    val container: String?,
) {
    val span: Span get() = Span(root.span.start, (parts.lastOrNull() ?: root).span.end)

    /** A part after the root by position, or null past the end of the list. */
    fun part(index: Int): String? = parts.getOrNull(index)?.text
}
