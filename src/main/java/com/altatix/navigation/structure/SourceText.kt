/*
 * Maps between the UTF-8 byte offsets that spans use and the line and column positions a
 * StructureHit reports. The constructor scans the text once; offset, place and line then answer by
 * lookups and binary searches, and hit combines place and line.
 */
package com.altatix.navigation.structure

import java.nio.file.Path

/**
 * A file's text, with byte offsets, line starts, and line text.
 *
 * A span is a byte span, not a character span: a character can take up to 4 bytes in UTF-8, and
 * a character outside the basic plane is 2 characters in the text.
 *
 * The line starts are kept so that a span can become a `StructureHit` without re-scanning the file
 * for every hit.
 */
class SourceText(val text: String) {

    /**
     * The UTF-8 byte offset each character starts at, plus one more entry for the end of the text.
     * A surrogate pair counts its 4 bytes at the high surrogate.
     */
    private val byteOfChar = IntArray(text.length + 1)

    /** The character offset each line starts at. */
    private val lineStarts: IntArray

    init {
        var bytes = 0
        val starts = ArrayList<Int>().apply { add(0) }
        for (i in text.indices) {
            byteOfChar[i] = bytes
            // Example: for a😀b the table is 0, 1, 5, 5, 6; the low surrogate adds no bytes, so it
            // shares its offset with the next character.
            bytes += when {
                text[i].code < 0x80 -> 1
                text[i].code < 0x800 -> 2
                text[i].isHighSurrogate() -> 4
                text[i].isLowSurrogate() -> 0
                else -> 3
            }
            // Only \n ends a line, so in \r\n text the \r stays for line to remove, and a lone \r
            // starts no line.
            if (text[i] == '\n') starts.add(i + 1)
        }
        byteOfChar[text.length] = bytes
        lineStarts = starts.toIntArray()
    }

    val lines: Int get() = lineStarts.size

    /**
     * The byte offset where [line] (0-based) begins, advanced [character] characters in.
     * Past the end of the line or of the file stops there instead.
     */
    fun offset(line: Int, character: Int): Int {
        val row = line.coerceIn(0, lineStarts.size - 1)
        val end = if (row + 1 < lineStarts.size) lineStarts[row + 1] - 1 else text.length
        val at = (lineStarts[row] + character.coerceAtLeast(0)).coerceAtMost(end)
        return byteOfChar[at]
    }

    /**
     * The line (0-based) and character column containing the byte [offset].
     * An offset inside a character maps to that character.
     */
    fun place(offset: Int): Pair<Int, Int> {
        val byte = offset.coerceIn(0, byteOfChar.last())
        var char = byteOfChar.binarySearch(byte)
        // An absent key returns minus the insertion point minus one, so -char - 2 is the character
        // starting before the byte: in éx the table is 0, 2, 3 and byte 1 maps to character 0.
        if (char < 0) char = -char - 2
        // A low surrogate shares its offset with the next character, which is the one starting there.
        if (char in text.indices && text[char].isLowSurrogate()) char++
        char = char.coerceAtLeast(0)
        var line = lineStarts.binarySearch(char)
        // The same step finds the last line starting at or before char.
        if (line < 0) line = -line - 2
        line = line.coerceAtLeast(0)
        return line to (char - lineStarts[line])
    }

    /** The text of [line] (0-based), without its newline. Empty when out of range. */
    fun line(line: Int): String {
        if (line < 0 || line >= lineStarts.size) return ""
        val end = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length
        return text.substring(lineStarts[line], end).removeSuffix("\r")
    }

    /** A `StructureHit` for [span] in [file], its start line's text as [StructureHit.preview]. */
    fun hit(file: Path, span: Span, kind: String, note: String? = null, container: String? = null): StructureHit {
        val (startLine, startCharacter) = place(span.start)
        val (endLine, endCharacter) = place(span.end)
        return StructureHit(file, startLine, startCharacter, endLine, endCharacter, kind, note, container, preview = line(startLine))
    }
}
