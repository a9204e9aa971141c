package com.altatix.sourceparser

/** A parsed file: its [root] node and the text its byte offsets point into. */
class SyntaxTree(val root: SyntaxNode, text: String) {
    private val bytes = text.toByteArray(Charsets.UTF_8)

    /** The source text under [node]. */
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}

/** One node of a syntax tree; offsets are UTF-8 bytes into the parsed text. */
class SyntaxNode(
    val kind: String,
    val startByte: Int,
    val endByte: Int,
    val isNamed: Boolean = true,
    val isComment: Boolean = false,
) {
    /** The field name this node has in its parent, or null. */
    var field: String? = null
        private set
    var parent: SyntaxNode? = null
        private set
    private val kids = ArrayList<SyntaxNode>()
    val children: List<SyntaxNode> get() = kids

    /** Adds [child] as the last child, under the field [name] when it has one. */
    fun add(child: SyntaxNode, name: String? = null): SyntaxNode {
        child.parent = this
        child.field = name
        kids.add(child)
        return child
    }

    /** The first child under the field [name]. */
    fun field(name: String): SyntaxNode? = kids.firstOrNull { it.field == name }

    /** The first child of the [kind]. */
    fun child(kind: String): SyntaxNode? = kids.firstOrNull { it.kind == kind }

    /** This node and every node below it, depth-first in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in kids) yieldAll(child.walk())
    }

    /** The nodes above this one, innermost first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$kind[$startByte, $endByte)"
}
