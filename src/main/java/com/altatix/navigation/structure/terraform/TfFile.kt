/*
 * Builds a navigation model of one Terraform text by parsing it and reading the body node of the
 * tree. read turns top-level block nodes into TfBlocks, top-level attribute nodes into
 * TfAttributes, and variable_expr/get_attr runs under each node that walk yields into
 * TfTraversals. Each traversal is then tagged with the address of the smallest block span holding
 * its start, the same rule blockAt applies to a cursor offset. A failed parse or a missing body
 * gives a file with all three lists empty.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.SourceText
import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.Syntax
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import java.nio.file.Path

/**
 * A Terraform file, read from the parse tree: top-level blocks,
 * literal attributes, and the reference traversals for goto-definition. Names
 * and values come from tree nodes.
 */
internal class TfFile(
    val path: Path,
    val source: SourceText,
    val blocks: List<TfBlock>,
    val attributes: List<TfAttribute>,
    val traversals: List<TfTraversal>,
) {
    /**
     * Returns null when no block contains the offset; on equal span sizes the earlier block in the
     * list wins.
     */
    fun blockAt(offset: Int): TfBlock? = blocks
        .filter { it.span.contains(offset) }
        .minByOrNull { it.span.end - it.span.start }

    companion object {
        fun read(path: Path, text: String): TfFile {
            val source = SourceText(text)
            val tree = Syntax.parse(Language.TERRAFORM.id, text)
                ?: return TfFile(path, source, emptyList(), emptyList(), emptyList())
            // Only the direct children of this body count as top-level blocks and attributes.
            val body = tree.root?.child("body")
                ?: return TfFile(path, source, emptyList(), emptyList(), emptyList())

            val blocks = body.children
                .filter { it.kind == "block" }
                .flatMap { block(tree, it) }
            val attributes = body.children
                .filter { it.kind == "attribute" }
                .mapNotNull { attribute(tree, it) }
            val traversals = body.walk()
                .flatMap { traversals(tree, it) }
                .map { traversal -> traversal.copy(container = blocks.filter { it.span.contains(traversal.span.start) }.minByOrNull { it.span.end - it.span.start }?.address) }
                .toList()
            return TfFile(path, source, blocks, attributes, traversals)
        }

        private fun block(tree: SyntaxTree, node: SyntaxNode): List<TfBlock> {
            // A block node without an identifier child yields no blocks at all.
            val kind = node.child("identifier")?.let(tree::text) ?: return emptyList()
            // The first identifier is the block type, so drop(1) leaves the labels; `resource
            // "aws_instance" "web"` gives labels aws_instance and web.
            val labels = node.children
                .filter { it.kind == "string_lit" || it.kind == "identifier" }
                .drop(1)
                .map { label(tree, it) }
            val bodyAttributes = node.child("body")?.children
                ?.filter { it.kind == "attribute" }
                ?.mapNotNull { attribute(tree, it) } ?: emptyList()
            // Each entry of a `locals` block becomes its own `local` block spanning that attribute.
            if (kind == "locals") {
                // The locals block itself is never returned, so an empty locals block contributes
                // nothing; entries missing a name or value are dropped.
                return node.child("body")?.children?.filter { it.kind == "attribute" }
                    ?.mapNotNull { a ->
                        attribute(tree, a)?.let { local -> TfBlock(TfBlock.LOCAL, listOf(TfLabel(local.name, local.nameSpan)), Span.of(a), listOf(local)) }
                    }
                    ?: emptyList()
            }
            return listOf(TfBlock(kind, labels, Span.of(node), bodyAttributes))
        }

        private fun label(tree: SyntaxTree, node: SyntaxNode): TfLabel =
            if (node.kind == "identifier") {
                TfLabel(tree.text(node), Span.of(node))
            } else {
                val parts = node.children.filter { it.kind == "template_literal" }
                // A string with no literal parts, such as "", gets an empty name with a zero-width
                // span just after the opening quote.
                if (parts.isEmpty()) TfLabel("", Span(node.startByte + 1, node.startByte + 1))
                else TfLabel(parts.joinToString("") { tree.text(it) }, Span(parts.first().startByte, parts.last().endByte))
            }

        private fun attribute(tree: SyntaxTree, node: SyntaxNode): TfAttribute? {
            val name = node.child("identifier") ?: return null
            // Both a name and a value are required; otherwise the attribute is skipped.
            val value = node.child("expression") ?: return null
            return TfAttribute(tree.text(name), Span.of(name), tree.text(value), Span.of(value), literal(tree, value))
        }

        private fun literal(tree: SyntaxTree, expression: SyntaxNode): String? {
            // Yields text only for an expression that is exactly one string literal: `"abc"` gives
            // abc, while a number, a reference or `"a${x}"` gives null.
            val literalValue = expression.children.singleOrNull()?.takeIf { it.kind == "literal_value" } ?: return null
            val string = literalValue.children.singleOrNull()?.takeIf { it.kind == "string_lit" } ?: return null
            if (string.children.any { it.kind == "template_interpolation" || it.kind == "template_directive" }) return null
            return string.children.filter { it.kind == "template_literal" }.joinToString("") { tree.text(it) }
        }

        /** `variable.path.parts` runs in an expression: a variable_expr followed by get_attr children. */
        private fun traversals(tree: SyntaxTree, node: SyntaxNode): List<TfTraversal> {
            val children = node.children
            // A traversal's parts are the get_attr siblings directly after its variable_expr, so
            // var.region gives root var and part region; any other sibling ends the run.
            return children.indices
                .filter { children[it].kind == "variable_expr" }
                .mapNotNull { index ->
                    val root = children[index].child("identifier") ?: return@mapNotNull null
                    val parts = children.drop(index + 1)
                        .takeWhile { it.kind == "get_attr" }
                        .mapNotNull { it.child("identifier") }
                    // The container is left null here and filled in by read once all blocks are
                    // known.
                    TfTraversal(TfLabel(tree.text(root), Span.of(root)), parts.map { TfLabel(tree.text(it), Span.of(it)) }, null)
                }
        }
    }
}
