package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.SourceText
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.Syntax
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import java.nio.file.Path

/** One Helm template file parsed with gotmpl grammar. */
class TemplateFile(
    val path: Path,
    val source: SourceText,
    val refs: List<TemplateRef>,
    val defines: List<TemplateName>,
    val includes: List<TemplateName>,
    val files: List<TemplateName>,
) {
    companion object {
        val GRAMMAR = Language.GO_TEMPLATE.id

        /** Reads one template; an unparseable file keeps its path but has no refs. */
        fun read(path: Path, text: String): TemplateFile {
            val source = SourceText(text)
            val tree = Syntax.parse(GRAMMAR, text)
                ?: return TemplateFile(path, source, emptyList(), emptyList(), emptyList(), emptyList())
            val reader = Reader(tree)
            val nodes = tree.root.walk().toList()
            return TemplateFile(
                path,
                source,
                nodes.asSequence().filter(::isTop).mapNotNull(reader::ref).toList(),
                nodes.asSequence().filter { it.kind == "define_action" || it.kind == "block_action" }
                    .mapNotNull { d -> d.field("name")?.let { reader.name(it, null) } }.toList(),
                nodes.mapNotNull { n ->
                    when (n.kind) {
                        "template_action" -> n.field("name")
                        "block_action" -> n.field("name")
                        "function_call" -> n.field("function")
                            ?.takeIf { tree.text(it) == "include" }
                            ?.let { n.field("arguments")?.children?.firstOrNull() }
                        else -> null
                    }?.let { reader.name(it, reader.container(n)) }
                },
                nodes.asSequence().filter { it.kind == "method_call" }.mapNotNull { call ->
                    if (reader.ref(call.field("method") ?: return@mapNotNull null)?.path() !=
                        listOf("Files", "Get")
                    ) {
                        return@mapNotNull null
                    }
                    val n = call.field("arguments")?.children?.firstOrNull() ?: return@mapNotNull null
                    reader.name(n, reader.container(call))
                }.toList(),
            )
        }

        /** A start of a dot chain, not one of its links: chains contain nested subexpressions. */
        private fun isTop(node: SyntaxNode): Boolean =
            (node.kind == "selector_expression" || node.kind == "field") &&
                (node.parent?.kind != "selector_expression" || node.field != "operand")
    }

    private class Reader(val tree: SyntaxTree) {
        private class Chain(val parts: List<TemplatePart>, val start: String)

        fun ref(node: SyntaxNode): TemplateRef? {
            val chain = links(node) ?: return null
            if (chain.parts.isEmpty()) return null
            return TemplateRef(chain.parts, base(chain, node), container(node))
        }

        /** What the chain starts from; null when it starts from a variable or cannot be resolved. */
        private fun base(chain: Chain, node: SyntaxNode): List<String>? = when (chain.start) {
            ROOT -> emptyList()
            DOT -> dotAt(node)
            else -> null
        }

        /** Parts of a field chain and where it starts; null for other kinds of node. */
        private fun links(node: SyntaxNode): Chain? = when (node.kind) {
            "selector_expression" -> {
                val operand = node.field("operand")?.let(::links)
                val field = node.field("field")
                if (operand == null || field == null) null
                else Chain(operand.parts + part(field), operand.start)
            }
            "variable" -> Chain(emptyList(), if (tree.text(node) == "$") ROOT else VARIABLE)
            "dot" -> Chain(emptyList(), DOT)
            "field" -> node.field("name")?.let { Chain(listOf(part(it)), DOT) }
            else -> null
        }

        private fun part(node: SyntaxNode) = TemplatePart(tree.text(node), Span.of(node))

        /** Value a dot refers to at this position, `[]` marking the range element. */
        private fun dotAt(node: SyntaxNode): List<String>? {
            var child = node
            var around = node.parent
            while (around != null) {
                when {
                    around.kind == "define_action" -> return emptyList()
                    around.kind == "range_action" && child.field == "body" ->
                        return around.field("range")?.let(::valueOf)?.plus(HelmPath.ANY)
                    around.kind == "with_action" && child.field == "consequence" ->
                        return around.field("condition")?.let(::valueOf)
                }
                child = around
                around = around.parent
            }
            return emptyList()
        }

        /** Value a pipeline produces; null when no resolvable field chain is found. */
        private fun valueOf(node: SyntaxNode): List<String>? {
            links(node)?.let { return base(it, node)?.plus(it.parts.map(TemplatePart::text)) }
            // In a variable definition the value comes last, so it is tried first.
            val named = node.children.filter { it.isNamed && it.kind != "variable" }
            val ordered = if ("variable_definition" in node.kind) named.reversed() else named
            return ordered.firstNotNullOfOrNull { c ->
                links(c)?.let { base(it, c)?.plus(it.parts.map(TemplatePart::text)) }
            }
        }

        /** Name of the enclosing define, if any. */
        fun container(node: SyntaxNode): String? = node.ancestors()
            .firstOrNull { it.kind == "define_action" }
            ?.field("name")
            ?.let { "define \"${Syntax.unquote(tree.text(it))}\"" }

        fun name(node: SyntaxNode, container: String?): TemplateName? {
            if (node.kind != "interpreted_string_literal" && node.kind != "raw_string_literal") {
                return null
            }
            return TemplateName(
                Syntax.unquote(tree.text(node)),
                Span(node.startByte + 1, node.endByte - 1),
                container,
            )
        }

        private companion object {
            const val ROOT = "root"
            const val DOT = "dot"
            const val VARIABLE = "variable"
        }
    }
}
