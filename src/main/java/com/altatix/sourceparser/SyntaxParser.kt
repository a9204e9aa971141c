/*
 * Turns text into a tree of SyntaxNode. Go templates go to their own parser, and every other
 * grammar goes through tree-sitter. The tree-sitter tree is then copied node by node, keeping each
 * node's kind, byte range, namedness and field name.
 */
package com.altatix.sourceparser

import org.treesitter.TSNode
import org.treesitter.TSParser

/** Parses text with a tree-sitter grammar into a [SyntaxTree]. */
object SyntaxParser {
    fun parse(grammar: String, text: String): SyntaxTree {
        if (grammar == Language.GO_TEMPLATE.id) return GoTemplateParser.parse(text)
        val language = Grammars.language(grammar) ?: throw IllegalArgumentException("No $grammar grammar.")
        val parser = TSParser()
        parser.setLanguage(language)
        val tree = parser.parseString(null, text)
        return SyntaxTree(copy(tree.rootNode), text)
    }

    private fun copy(node: TSNode): SyntaxNode {
        val type = node.type
        // A node is flagged as a comment only when its kind is exactly comment.
        val copied = SyntaxNode(type, node.startByte, node.endByte, node.isNamed, type == "comment")
        for (i in 0 until node.childCount) copied.add(copy(node.getChild(i)), node.getFieldNameForChild(i))
        return copied
    }
}
