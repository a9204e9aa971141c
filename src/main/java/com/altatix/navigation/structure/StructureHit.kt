package com.altatix.navigation.structure

import java.nio.file.Path

/** A located match. */
data class StructureHit(
    val file: Path,
    /** Line where the match starts. */
    val line: Int,
    /** Column where the match starts. */
    val character: Int,
    /** End of the matched range. */
    val endLine: Int,
    val endCharacter: Int,
    /** Kind of the match. */
    val kind: String,
    val note: String?,
    /** Enclosing declaration, if any. */
    val container: String?,
    val preview: String,
)
