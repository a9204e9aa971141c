/*
 * Parses YAML text into a flat list of entries, one for each mapping pair, holding the full key
 * path, the key and value spans, and a short preview of the value. `read` parses the text, `visit`
 * walks the tree and grows the path one segment per pair or sequence item, and `glance` builds
 * each preview. The lookup methods only search this list. `keyAt` and `valueAt` pick the smallest
 * matching span, which is the innermost entry.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.SourceText
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.Syntax
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import java.nio.file.Path

/** A values file, parsed down to every key it declares. */
class ValuesFile(
    val path: Path,
    val source: SourceText,
    val entries: List<ValuesEntry>,
) {
    /** The entry for exactly [wanted], or `null`. */
    fun exact(wanted: List<String>): ValuesEntry? = entries.firstOrNull { HelmPath.matches(it.path, wanted) }

    /** The deepest existing entry above [wanted]. */
    fun deepest(wanted: List<String>): ValuesEntry? =
        (wanted.size - 1 downTo 1).asSequence().mapNotNull { exact(wanted.take(it)) }.firstOrNull()

    /** The innermost entry whose *key* spans [offset]. */
    fun keyAt(offset: Int): ValuesEntry? = entries
        .filter { it.key.contains(offset) }
        .minByOrNull { it.key.end - it.key.start }

    /** The innermost entry whose *value* spans [offset]. */
    fun valueAt(offset: Int): ValuesEntry? = entries
        .filter { it.valueSpan?.contains(offset) == true }
        .minByOrNull { it.valueSpan!!.end - it.valueSpan.start }

    companion object {
        private val GRAMMAR = Language.YAML.id

        fun read(path: Path, text: String): ValuesFile {
            val source = SourceText(text)
            // If parsing yields no tree, the file still gets a ValuesFile with no entries, so
            // every lookup returns null.
            val tree = Syntax.parse(GRAMMAR, text) ?: return ValuesFile(path, source, emptyList())
            val entries = mutableListOf<ValuesEntry>()
            // Starts at the root with an empty path; entries are appended in the order the walk
            // meets their pairs.
            visit(tree, tree.root, emptyList(), entries)
            return ValuesFile(path, source, entries)
        }

        // Walks the tree, recording an entry for every mapping pair; sequence items add an index segment.
        private fun visit(tree: SyntaxTree, node: SyntaxNode, path: List<String>, into: MutableList<ValuesEntry>) {
            // Only the two pair kinds fall through to recording; sequences and every other kind
            // recurse and return here.
            when (node.kind) {
                "flow_sequence" -> {
                    // Items are numbered by position among named, non-comment children, so `[a,
                    // b]` under `x` gives paths `x, [0]` and `x, [1]`.
                    node.children.filter { it.isNamed && !it.isComment }
                        .forEachIndexed { i, child -> visit(tree, child, path + "[$i]", into) }
                    return
                }
                "block_sequence" -> {
                    // Each block item's children are all visited under the same index segment.
                    node.children.filter { it.kind == "block_sequence_item" }
                        .forEachIndexed { i, item -> item.children.forEach { visit(tree, it, path + "[$i]", into) } }
                    return
                }
                "flow_pair", "block_mapping_pair" -> Unit
                else -> {
                    // Documents, mappings, scalars and other wrappers add no segment, so their
                    // children keep the current path.
                    node.children.forEach { visit(tree, it, path, into) }
                    return
                }
            }

            // A pair without a key records nothing, and its value is not visited either.
            val key = node.field("key") ?: return
            // Trimming and unquoting the key makes `"a"` and `a` produce the same segment.
            val name = Syntax.unquote(tree.text(key).trim())
            val value = node.field("value")
            // A pair is recorded before its nested pairs, so a parent always precedes its children
            // in `entries`.
            into += ValuesEntry(
                path = path + name,
                key = Span.of(key),
                valueSpan = value?.let(Span::of),
                value = glance(tree, value),
            )
            // Descend into the value to collect nested keys.
            if (value != null) visit(tree, value, path + name, into)
        }

        private fun glance(tree: SyntaxTree, value: SyntaxNode?): String {
            // A pair with no value node is previewed as "null".
            if (value == null) return "null"
            val structural = value.walk().firstOrNull {
                it.kind in setOf("block_mapping", "flow_mapping", "block_sequence", "flow_sequence")
            }
            // Only describe the shape when the container belongs to `value` itself, not to a nested pair.
            if (structural != null && structural.ancestors().takeWhile { it != value }
                    .none { it.kind.endsWith("_pair") }
            ) {
                when (structural.kind) {
                    "block_mapping", "flow_mapping" -> {
                        val keys = structural.children
                            .filter { it.kind.endsWith("_pair") }
                            .mapNotNull { it.field("key")?.let(tree::text) }
                        // For a mapping with keys host and port this returns `{ host, port }`,
                        // using each key's raw text.
                        return keys.joinToString(", ", prefix = "{ ", postfix = " }")
                    }
                    "flow_sequence", "block_sequence" -> {
                        val n = structural.children.count { it.isNamed && !it.isComment }
                        // Three items give "[3 items]" and one gives "[1 item]".
                        return "[${n} ${if (n == 1) "item" else "items"}]"
                    }
                }
            }
            // Scalars, and values whose only containers sit inside nested pairs, fall back to the
            // value's text condensed to one line.
            return Syntax.oneLine(tree.text(value))
        }
    }
}
