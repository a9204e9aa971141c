package com.altatix.navigation.structure

import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** Shared grammar plumbing: parse through [Grammars] / [SyntaxParser], never throw. */
internal object Syntax {

    /** Parse [source] as [grammar], or null when the grammar isn't available or parsing fails. */
    fun parse(grammar: String, source: String): SyntaxTree? {
        if (Grammars.ensure(listOf(grammar)).isNotEmpty()) return null
        return try {
            SyntaxParser.parse(grammar, source)
        } catch (_: Throwable) {
            null
        }
    }

    /** [text] with quotes stripped, if it's a quoted string literal. */
    fun unquote(text: String): String =
        if (text.length >= 2 && text.first() == text.last() && text.first() in "\"'`")
            text.substring(1, text.length - 1)
        else text

    /** First line of [text], marked if more followed. */
    fun oneLine(text: String): String {
        val lines = text.trim().lines()
        return if (lines.size > 1) "${lines.first().trimEnd()} …" else lines.firstOrNull().orEmpty()
    }
}
