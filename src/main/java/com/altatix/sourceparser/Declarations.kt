package com.altatix.sourceparser

/** A declaration read from source: lines are 1-based, [startLine] includes the doc comment above it. */
data class Declaration(
    val name: String,
    val kind: String,
    val isType: Boolean,
    val startLine: Int,
    val endLine: Int,
    val nameLine: Int,
    val members: List<Member>,
) {
    /** A member of a type: its 1-based [line] and its first line, trimmed. */
    data class Member(val line: Int, val signature: String)
}

/** Reads TypeScript declarations by the place of their name; any other language answers null. */
object Declarations {
    private val KINDS = mapOf(
        "class_declaration" to "class", "abstract_class_declaration" to "class", "class" to "class",
        "interface_declaration" to "interface", "enum_declaration" to "enum", "type_alias_declaration" to "type",
        "internal_module" to "namespace", "module" to "namespace",
        "function_declaration" to "function", "generator_function_declaration" to "function",
        "function_signature" to "function", "method_definition" to "method", "method_signature" to "method",
        "abstract_method_signature" to "method", "public_field_definition" to "property",
        "property_signature" to "property", "variable_declarator" to "variable",
    )
    private val TYPES = setOf("class", "interface", "enum", "type", "namespace")

    /** Nodes that wrap a declaration without being one. */
    private val WRAPPERS = setOf("export_statement", "ambient_declaration")

    /** The declaration whose name stands at [place] in [source], or null. */
    fun at(label: String, source: String, place: UsagePlace): Declaration? {
        val file = TypeScriptFile.of(label, source) ?: return null
        return file.namedAt(place, KINDS.keys)?.let { declaration(file, it) }
    }

    /** The member named [member] of the type declared at [place], or null. */
    fun member(label: String, source: String, place: UsagePlace, member: String): Declaration? {
        val file = TypeScriptFile.of(label, source) ?: return null
        val type = file.namedAt(place, KINDS.keys)?.takeIf { KINDS[it.kind] in TYPES } ?: return null
        return body(type)?.children.orEmpty().firstNotNullOfOrNull { child ->
            child.walk().firstOrNull { it.field == "name" && it.parent?.kind in KINDS }?.parent
                ?.takeIf { file.text(it.field("name")!!) == member }
        }?.let { declaration(file, it) }
    }

    private fun declaration(file: TypeScriptFile, node: SyntaxNode): Declaration {
        val name = node.field("name")!!
        val kind = KINDS.getValue(node.kind)
        var outer = if (node.kind == "variable_declarator") node.parent!! else node
        while (outer.parent?.kind in WRAPPERS) outer = outer.parent!!
        // The comments and decorators right above it, each opening its line.
        var first = outer
        while (true) {
            val siblings = first.parent?.children ?: break
            val above = siblings.getOrNull(siblings.indexOf(first) - 1) ?: break
            if (!(above.isComment || above.kind == "decorator") || !file.opensLine(above.startByte) ||
                file.line(above.endByte) < file.line(first.startByte) - 1
            ) break
            first = above
        }
        val members = if (kind !in TYPES) emptyList() else body(node)?.children.orEmpty()
            .filter { it.isNamed && !it.isComment && it.kind != "decorator" }
            .map { Declaration.Member(file.line(it.startByte), file.text(it).lineSequence().first().trim()) }
        return Declaration(
            file.text(name), kind, kind in TYPES, file.line(first.startByte),
            file.line(maxOf(outer.startByte, outer.endByte - 1)), file.line(name.startByte), members,
        )
    }

    /** The braces holding a type's members. */
    private fun body(node: SyntaxNode): SyntaxNode? =
        node.field("body") ?: node.field("value")?.takeIf { it.kind == "object_type" }
}
