/*
 * Resolves a local value within one directory. Definition finds its locals entry through the
 * context and points at its name. Usages gathers every reference in that directory whose root is
 * local and whose first part is the name.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer

import java.nio.file.Path

/** A local value, by the directory it belongs to and its name. */
internal data class TfLocal(val dir: Path, val name: String) : TfSymbol {
    override fun definition(context: TfContext): StructureAnswer {
        val (file, block) = context.find(dir, TfBlock.LOCAL, name)
            ?: return StructureAnswer.none(
                "local.$name is not set in any locals block of ${context.named(dir)}.",
            )
        // The hit shows the value of the block's first attribute, and first() throws if the block
        // has no attributes.
        val attribute = block.attributes.first()
        return StructureAnswer(
            listOf(
                context.hit(
                    file,
                    block.name!!.span,
                    "local",
                    context.value(attribute),
                    container = block.address,
                ),
            ),
        )
    }

    override fun usages(context: TfContext): StructureAnswer {
        val uses = context.uses(dir) { it.root.text == "local" && it.part(0) == name }
        return if (uses.isEmpty()) StructureAnswer.none("Nothing in ${context.named(dir)} reads local.$name.")
        else StructureAnswer(uses)
    }
}
