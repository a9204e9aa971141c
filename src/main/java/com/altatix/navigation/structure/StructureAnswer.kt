package com.altatix.navigation.structure

/** A structure command's result: the [hits] found, with an optional [message]. */
data class StructureAnswer(val hits: List<StructureHit>, val message: String? = null) {
    companion object {
        fun none(message: String) = StructureAnswer(emptyList(), message)
    }
}
