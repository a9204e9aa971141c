/*
 * Carries a syntax node's start and end byte offsets, which SourceText.hit turns into line and
 * column positions.
 */
package com.altatix.navigation.structure

import com.altatix.sourceparser.SyntaxNode

/**
 * A byte span, not a character span: a character can take up to 4 bytes in UTF-8.
 * Both ends are inclusive for [contains].
 */
data class Span(val start: Int, val end: Int) {
    operator fun contains(offset: Int) = offset in start..end

    companion object {
        fun of(node: SyntaxNode) = Span(node.startByte, node.endByte)
    }
}
