package com.altatix.sourceparser

/** A member of a class or interface: its [name], parameter count and the places of its type's supertype names. */
data class OverridingMember(val name: String, val arity: Int, val supertypes: List<UsagePlace>)

/** A supertype met on the walk: its name, its matching member (or null), whether that overrides further. */
data class SupertypeMember(
    val owner: String,
    val member: UsagePlace?,
    val overrides: Boolean,
    val supertypes: List<UsagePlace>,
)

/** A class or interface with the places of its supertype names. */
data class DeclaredType(val supertypes: List<UsagePlace>)

/** Reads members, their types' supertypes and overrides from TypeScript source; any other language answers null. */
object MemberOverrides {
    private val TYPES = setOf("class_declaration", "abstract_class_declaration", "class", "interface_declaration")
    private val MEMBERS = setOf(
        "method_definition", "method_signature", "abstract_method_signature", "public_field_definition", "property_signature",
    )

    /** The member whose name stands at [place], or null when it is none or its type has no supertypes. */
    fun overriding(path: String, text: String, place: UsagePlace): OverridingMember? {
        val file = TypeScriptFile.of(path, text) ?: return null
        val member = file.namedAt(place, MEMBERS) ?: return null
        val type = member.parent?.parent?.takeIf { it.kind in TYPES } ?: return null
        val supertypes = supertypes(file, type).ifEmpty { return null }
        return OverridingMember(file.text(member.field("name")!!), arity(member), supertypes)
    }

    /** The type named at [place], with its member [name] of [arity] and whether that one is marked `override`. */
    fun inType(path: String, text: String, place: UsagePlace, name: String, arity: Int): SupertypeMember? {
        val file = TypeScriptFile.of(path, text) ?: return null
        val type = file.namedAt(place, TYPES) ?: return null
        val member = type.field("body")?.children?.firstOrNull {
            it.kind in MEMBERS && file.text(it.field("name")!!) == name && arity(it) == arity
        }
        return SupertypeMember(
            file.text(type.field("name")!!),
            member?.let { file.place(it.field("name")!!.startByte) },
            member?.child("override_modifier") != null,
            supertypes(file, type),
        )
    }

    /** The class or interface named at [place] (the caret anywhere in its name), or null. */
    fun typeNamedAt(path: String, text: String, place: UsagePlace): DeclaredType? {
        val file = TypeScriptFile.of(path, text) ?: return null
        return file.namedAt(place, TYPES)?.let { DeclaredType(supertypes(file, it)) }
    }

    private fun arity(member: SyntaxNode): Int =
        member.field("parameters")?.children?.count { it.isNamed && !it.isComment } ?: 0

    /** The places of the names after `extends` and `implements`: `ns.Base` and `Base<T>` at `Base`. */
    private fun supertypes(file: TypeScriptFile, type: SyntaxNode): List<UsagePlace> {
        val clauses = type.child("class_heritage")?.children.orEmpty() + listOfNotNull(type.child("extends_type_clause"))
        return clauses.flatMap { clause ->
            clause.children.filter { it.field == "value" || it.field == "type" || clause.kind == "implements_clause" && it.isNamed && !it.isComment }
        }.map { named ->
            val name = generateSequence(named) { it.field("name") ?: it.field("property") }.last()
            file.place(name.startByte)
        }
    }
}
