package com.altatix.sourceparser

/** A member of a class or interface: its [name], parameter count and its type's supertype names. */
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

/** Reads members, their types' supertypes and overrides from TypeScript source. */
object MemberOverrides {
    /** The member whose name stands at [place], or null when it is none or its type has no supertypes. */
    fun overriding(path: String, text: String, place: UsagePlace): OverridingMember? = TODO("issue 4")

    /** The type named at [place], with its member [name] of [arity]. */
    fun inType(file: String, text: String, place: UsagePlace, name: String, arity: Int): SupertypeMember? = TODO("issue 4")

    /** The class or interface named at [place], or null. */
    fun typeNamedAt(file: String, text: String, place: UsagePlace): DeclaredType? = TODO("issue 4")
}
