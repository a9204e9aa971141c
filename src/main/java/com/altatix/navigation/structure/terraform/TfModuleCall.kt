/*
 * Answers navigation for a `module "name"` call. `definition` finds the block in `dir` and points
 * at its label, noting its source. `fromDeclaration` hands off to `TfModuleSource` for the found
 * block. `usages` collects traversals that read this module.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

/** A `module "name"` block: the call itself. */
internal data class TfModuleCall(val dir: Path, val name: String) : TfSymbol {

    override fun definition(context: TfContext): StructureAnswer {
        val (file, block) = context.find(dir, TfBlock.MODULE, name) ?: return StructureAnswer.none(
            "module.$name is not declared in ${context.named(dir)}."
        )
        val note = block.attribute("source")?.let { "source = ${context.value(it)}" }
        return StructureAnswer(
            listOf(context.hit(file, block.name!!.span, "module", note, block.address))
        )
    }

    /** Where its inputs and outputs are declared: [TfModuleSource]'s answer. */
    override fun fromDeclaration(context: TfContext): StructureAnswer {
        // An unknown call falls back to `definition`, which gives the "not declared" answer.
        val (file, block) = context.find(dir, TfBlock.MODULE, name) ?: return definition(context)
        return TfModuleSource(file.path.parent, block).definition(context)
    }

    override fun usages(context: TfContext): StructureAnswer {
        // Only the root and first part are compared, so both `module.name` and
        // `module.name.output` match.
        val hits = context.uses(dir) { it.root.text == "module" && it.part(0) == name }
        return if (hits.isEmpty()) {
            StructureAnswer.none("Nothing in ${context.named(dir)} reads module.$name's outputs.")
        } else {
            StructureAnswer(hits)
        }
    }
}
