package com.altatix.sourceparser

/** A TypeScript file's syntax tree, with places (0-based line, UTF-16 character) turned to UTF-8 offsets and back. */
internal class TypeScriptFile(private val text: String, grammar: String) {
    private val tree = SyntaxParser.parse(grammar, text)
    private val bytes = text.toByteArray(Charsets.UTF_8)

    /** The byte offset each line starts at; a newline is one byte in UTF-8. */
    private val lineStarts = listOf(0) + bytes.indices.filter { bytes[it] == '\n'.code.toByte() }.map { it + 1 }

    fun text(node: SyntaxNode): String = tree.text(node)

    /** The byte offset of [place], or -1 when its line is past the text. */
    fun offset(place: UsagePlace): Int {
        var start = 0
        repeat(place.line) { start = text.indexOf('\n', start) + 1; if (start == 0) return -1 }
        val end = minOf(start + place.character, text.length)
        return text.substring(0, end).toByteArray(Charsets.UTF_8).size
    }

    fun place(offset: Int): UsagePlace {
        val line = lineStarts.binarySearch(offset).let { if (it < 0) -it - 2 else it }
        return UsagePlace(line, String(bytes, lineStarts[line], offset - lineStarts[line], Charsets.UTF_8).length)
    }

    /** The 1-based line of [offset]. */
    fun line(offset: Int): Int = place(offset).line + 1

    /** Whether only blanks stand before [offset] on its line. */
    fun opensLine(offset: Int): Boolean {
        var at = offset - 1
        while (at >= 0 && (bytes[at] == ' '.code.toByte() || bytes[at] == '\t'.code.toByte())) at--
        return at < 0 || bytes[at] == '\n'.code.toByte()
    }

    /** The declaration of one of [kinds] whose name holds [place] (its end included), innermost first. */
    fun namedAt(place: UsagePlace, kinds: Set<String>): SyntaxNode? {
        val at = offset(place)
        return tree.root.walk().lastOrNull { it.field == "name" && it.parent?.kind in kinds && at in it.startByte..it.endByte }?.parent
    }

    companion object {
        /** The file named [name] when its ending is TypeScript's, else null. */
        fun of(name: String, text: String): TypeScriptFile? = when {
            name.endsWith(".tsx") -> TypeScriptFile(text, Language.TSX.id)
            listOf(".ts", ".mts", ".cts").any { name.endsWith(it) } -> TypeScriptFile(text, Language.TYPESCRIPT.id)
            else -> null
        }
    }
}
