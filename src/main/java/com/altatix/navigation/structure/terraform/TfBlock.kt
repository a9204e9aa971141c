package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/** A block: the block keyword, its labels, and the attributes directly in its body. */
data class TfBlock(val kind: String, val labels: List<TfLabel>, val span: Span, val attributes: List<TfAttribute>) {
    /** The block's own name: the second label of a resource or data block, the first of the rest. */
    val name: TfLabel?
        get() = labels.getOrNull(if (kind == RESOURCE || kind == DATA) 1 else 0)

    /** A resource or data block's type, the first label. */
    val type: String
        get() = labels.firstOrNull()?.text.orEmpty()

    fun attribute(name: String): TfAttribute? = attributes.firstOrNull { it.name == name }

    /** The address a reference resolves to: `var.x`, `module.x`, `aws_s3_bucket.b`, `data.aws_ami.u`. */
    val address: String
        get() = when (kind) {
            VARIABLE -> "var.${name?.text}"
            MODULE -> "module.${name?.text}"
            OUTPUT -> "output.${name?.text}"
            LOCAL -> "local.${name?.text}"
            RESOURCE -> "$type.${name?.text}"
            DATA -> "data.$type.${name?.text}"
            else -> (listOf(kind) + labels.map(TfLabel::text)).joinToString(".")
        }

    companion object {
        const val RESOURCE = "resource"
        const val DATA = "data"
        const val MODULE = "module"
        const val VARIABLE = "variable"
        const val OUTPUT = "output"
        const val LOCAL = "local"
    }
}
