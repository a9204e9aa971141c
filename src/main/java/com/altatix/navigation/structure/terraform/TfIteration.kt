/*
 * Treats a block's repetition attribute as a navigable symbol. Definition points at that attribute
 * inside the block. Usages never lists places and only explains the scope of the repetition key.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer

/** A repetition key: inside this block, count or each. */
internal data class TfIteration(
    val file: TfFile,
    val block: TfBlock,
    val attribute: String,
) : TfSymbol {
    override fun definition(context: TfContext): StructureAnswer {
        // A block without the named attribute yields an empty answer that gives the reason,
        // instead of a hit.
        val repeat = block.attribute(attribute)
            ?: return StructureAnswer.none("${block.address} has no $attribute.")
        return StructureAnswer(
            listOf(
                context.hit(
                    file,
                    repeat.nameSpan,
                    attribute,
                    "$attribute = ${context.value(repeat)}",
                    container = block.address,
                ),
            ),
        )
    }

    /**
     * Any attribute other than count is reported as each.
     */
    override fun usages(context: TfContext): StructureAnswer =
        StructureAnswer.none(
            "${if (attribute == "count") "count" else "each"} means the current repetition of " +
                "${block.address}, within that block only.",
        )
}
