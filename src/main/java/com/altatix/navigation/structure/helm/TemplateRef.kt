package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/**
 * A reference made of a chain of [parts], optionally rooted at the [dot] path and/or
 * attached to a named [container].
 */
data class TemplateRef(
    val parts: List<TemplatePart>,
    val dot: List<String>?,
    val container: String?,
) {
    val span: Span get() = Span(parts.first().span.start, parts.last().span.end)

    /** The [dot] path followed by the part texts up to [index] (inclusive); `null` when [dot] is `null`. */
    fun path(index: Int = parts.lastIndex): List<String>? = dot?.let { it + parts.take(index + 1).map { p -> p.text } }
}
