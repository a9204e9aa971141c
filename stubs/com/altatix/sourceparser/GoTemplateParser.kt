/*
 * Stands in for the tree-sitter Go-template grammar (tree-sitter-go-template, grammar `gotmpl`), which no
 * registry here serves. It parses Go template text, as Helm chart templates are written, into the same
 * SyntaxNode tree, with that grammar's node kinds and field names: the actions (`define_action`,
 * `block_action`, `template_action`, `if_action`, `range_action`, `with_action`), variable definitions,
 * pipelines, commands (`function_call`, `method_call`) and operands (`field`, `selector_expression`,
 * `variable`, `dot`, literals); text between actions is `text`, `{{/* */}}` is `comment`. Only named
 * nodes are made. Like tree-sitter it never fails: what an action holds that it cannot read is skipped
 * up to the action's `}}`, and blocks still open at the end of the text end there.
 */
package com.altatix.sourceparser

/** Parses Go template text into a [SyntaxTree]; offsets are UTF-8 bytes. */
internal class GoTemplateParser private constructor(private val bytes: ByteArray) {
    private var pos = 0

    /** Reads text and actions into [into] under [field] up to `{{ end` or `{{ else`: answers that word, null at the end. */
    private fun items(into: MutableList<Pair<String?, SyntaxNode>>, field: String?): String? {
        while (pos < bytes.size) {
            var open = pos
            while (open < bytes.size && !(bytes[open] == OPEN_BRACE && open + 1 < bytes.size && bytes[open + 1] == OPEN_BRACE)) open++
            if (open > pos) into += field to SyntaxNode("text", pos, open)
            if (open >= bytes.size) break
            pos = open + 2
            if (at('-') && isSpace(pos + 1)) pos++
            skipSpace()
            if (starts("/*")) {
                while (pos < bytes.size && !starts("*/")) pos++
                pos = minOf(pos + 2, bytes.size)
                close()
                into += field to SyntaxNode("comment", open, pos, isComment = true)
                continue
            }
            val word = word()
            val node = when (word) {
                "end", "else" -> { pos += word.length; return word }
                "if", "with" -> { pos += word.length; conditional("${word}_action", open) }
                "range" -> { pos += word.length; range(open) }
                "define", "block" -> { pos += word.length; named("${word}_action", open, word == "block") }
                "template" -> {
                    pos += word.length
                    val kids = list()
                    skipSpace()
                    operand()?.let { kids += "name" to it }
                    pipeline()?.let { kids += "argument" to it }
                    close()
                    make("template_action", open, kids, pos)
                }
                else -> pipeline().also { close() }
            }
            if (node != null) into += field to node
        }
        return null
    }

    /** `if`/`with`: condition, consequence, and an `else` (an `else if`/`else with` nests as the alternative). */
    private fun conditional(kind: String, start: Int): SyntaxNode {
        val kids = list()
        pipeline()?.let { kids += "condition" to it }
        close()
        rest(kids, "consequence")
        return make(kind, start, kids, pos)
    }

    /** `range`: what it runs over, with `$i, $v :=` or `$v :=` before it, then the body. */
    private fun range(start: Int): SyntaxNode {
        val kids = list()
        pipeline(ranged = true)?.let { kids += "range" to it }
        close()
        rest(kids, "body")
        return make("range_action", start, kids, pos)
    }

    /** `define "name"` or `block "name" pipeline`, then the body. */
    private fun named(kind: String, start: Int, argument: Boolean): SyntaxNode {
        val kids = list()
        skipSpace()
        operand()?.let { kids += "name" to it }
        if (argument) pipeline()?.let { kids += "argument" to it }
        close()
        rest(kids, "body")
        return make(kind, start, kids, pos)
    }

    /** A block's items under [field], then its `else` branch if it has one, up to the `{{ end }}`. */
    private fun rest(kids: MutableList<Pair<String?, SyntaxNode>>, field: String) {
        if (items(kids, field) == "else") {
            skipSpace()
            val start = pos
            val word = word()
            if (word == "if" || word == "with") {
                pos += word.length
                kids += "alternative" to conditional("${word}_action", start)
                return
            }
            close()
            items(kids, "alternative")
        }
        close()
    }

    /** A pipeline, or a variable definition or assignment in front of one; null when there is none. */
    private fun pipeline(ranged: Boolean = false): SyntaxNode? {
        skipSpace()
        val start = pos
        if (at('$')) {
            val first = variable()
            skipSpace()
            if (ranged && at(',')) {
                pos++
                skipSpace()
                val second = if (at('$')) variable() else null
                skipSpace()
                if (second != null && starts(":=")) {
                    pos += 2
                    val kids = list("index" to first, "element" to second)
                    chain()?.let { kids += "range" to it }
                    return make("range_variable_definition", start, kids)
                }
            } else if (starts(":=") || at('=') && !starts("==")) {
                val kind = if (at(':')) "variable_definition" else "assignment"
                pos += if (at(':')) 2 else 1
                val kids = list("variable" to first)
                chain()?.let { kids += "value" to it }
                return make(kind, start, kids)
            }
            pos = start
        }
        return chain()
    }

    /** Commands joined by `|`. */
    private fun chain(): SyntaxNode? {
        val commands = ArrayList<SyntaxNode>()
        while (true) {
            commands += command() ?: break
            skipSpace()
            if (!at('|')) break
            pos++
        }
        return if (commands.size > 1) make("chained_pipeline", commands[0].startByte, commands.map { null to it })
        else commands.firstOrNull()
    }

    /** One command: an operand alone, or a function or method with its arguments. */
    private fun command(): SyntaxNode? {
        val operands = ArrayList<SyntaxNode>()
        while (true) {
            skipSpace()
            operands += operand() ?: break
        }
        val head = operands.firstOrNull() ?: return null
        if (operands.size == 1 && head.kind != "identifier") return head
        val kids = list((if (head.kind == "identifier") "function" else "method") to head)
        if (operands.size > 1) kids += "arguments" to make("argument_list", operands[1].startByte, operands.drop(1).map { null to it })
        return make(if (head.kind == "identifier") "function_call" else "method_call", head.startByte, kids)
    }

    /** A term and the `.name` selectors after it; null when none starts here. */
    private fun operand(): SyntaxNode? {
        if (pos >= bytes.size) return null
        val start = pos
        val c = bytes[pos].toInt().toChar()
        var term = when {
            c == '.' && !isNameByte(pos + 1) -> { pos++; SyntaxNode("dot", start, pos) }
            c == '.' -> { pos++; make("field", start, list("name" to name("field_identifier"))) }
            c == '$' -> variable()
            c == '(' -> {
                pos++
                val kids = list()
                pipeline()?.let { kids += null to it }
                skipSpace()
                if (at(')')) pos++
                make("parenthesized_pipeline", start, kids, pos)
            }
            c == '"' -> quoted('"', "interpreted_string_literal")
            c == '`' -> quoted('`', "raw_string_literal")
            c == '\'' -> quoted('\'', "rune_literal")
            c.isDigit() || (c == '-' || c == '+') && pos + 1 < bytes.size && bytes[pos + 1].toInt().toChar().isDigit() -> {
                pos++
                while (isNameByte(pos) || at('.')) pos++
                val text = String(bytes, start, pos - start)
                SyntaxNode(if ('.' in text) "float_literal" else "int_literal", start, pos)
            }
            isNameByte(pos) -> name("identifier").let { id ->
                val text = String(bytes, start, pos - start)
                if (text == "true" || text == "false" || text == "nil") SyntaxNode(text, start, pos) else id
            }
            else -> return null
        }
        while (at('.') && isNameByte(pos + 1)) {
            pos++
            term = make("selector_expression", start, list("operand" to term, "field" to name("field_identifier")))
        }
        return term
    }

    /** `$` or `$name`. */
    private fun variable(): SyntaxNode {
        val start = pos++
        while (isNameByte(pos)) pos++
        return SyntaxNode("variable", start, pos)
    }

    private fun name(kind: String): SyntaxNode {
        val start = pos
        while (isNameByte(pos)) pos++
        return SyntaxNode(kind, start, pos)
    }

    /** A literal between [quote]s; a backslash escapes in all but raw strings, and only a raw string spans lines. */
    private fun quoted(quote: Char, kind: String): SyntaxNode {
        val start = pos++
        while (pos < bytes.size && !at(quote) && (quote == '`' || !at('\n'))) pos += if (quote != '`' && at('\\')) 2 else 1
        if (at(quote)) pos++
        pos = pos.coerceAtMost(bytes.size)
        return SyntaxNode(kind, start, pos)
    }

    /** Passes the action's `}}` (or ` -}}`), skipping anything before it that was not read. */
    private fun close() {
        while (pos < bytes.size) {
            skipSpace()
            when {
                starts("-}}") -> { pos += 3; return }
                starts("}}") -> { pos += 2; return }
                at('"') || at('`') || at('\'') -> quoted(bytes[pos].toInt().toChar(), "")
                else -> pos++
            }
        }
    }

    /** The word at the caret, without passing it. */
    private fun word(): String {
        var end = pos
        while (isNameByte(end)) end++
        return String(bytes, pos, end - pos)
    }

    /** A node over its [kids], ending where the last of them ends unless [end] is given. */
    private fun make(
        kind: String,
        start: Int,
        kids: List<Pair<String?, SyntaxNode>>,
        end: Int = kids.maxOfOrNull { it.second.endByte } ?: start,
    ) = SyntaxNode(kind, start, end).apply { kids.forEach { (field, node) -> add(node, field) } }

    private fun list(vararg kids: Pair<String?, SyntaxNode>) = mutableListOf(*kids)

    private fun at(c: Char) = pos < bytes.size && bytes[pos] == c.code.toByte()

    private fun starts(s: String) = s.indices.all { pos + it < bytes.size && bytes[pos + it] == s[it].code.toByte() }

    private fun isSpace(i: Int) = i < bytes.size && bytes[i].toInt().toChar() in " \t\r\n"

    /** A byte of a name: a letter, digit, `_`, or part of a non-ASCII letter. */
    private fun isNameByte(i: Int): Boolean {
        if (i >= bytes.size) return false
        val c = bytes[i].toInt()
        return c < 0 || c.toChar().isLetterOrDigit() || c == '_'.code
    }

    private fun skipSpace() {
        while (isSpace(pos)) pos++
    }

    companion object {
        private const val OPEN_BRACE = '{'.code.toByte()

        fun parse(text: String): SyntaxTree {
            val parser = GoTemplateParser(text.toByteArray(Charsets.UTF_8))
            val kids = parser.list()
            // A stray `end` or `else` at the top closes nothing; the items after it go on.
            while (parser.items(kids, null) != null) parser.close()
            return SyntaxTree(parser.make("template", 0, kids, parser.bytes.size), text)
        }
    }
}
