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

/** Reads TypeScript declarations by the place of their name. */
object Declarations {
    /** The declaration whose name stands at [place] in [source], or null. */
    fun at(label: String, source: String, place: UsagePlace): Declaration? = TODO("issue 4")

    /** The member named [member] of the type declared at [place], or null. */
    fun member(label: String, source: String, place: UsagePlace, member: String): Declaration? = TODO("issue 4")
}
