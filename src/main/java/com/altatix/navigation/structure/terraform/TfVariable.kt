package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/**
 * An input variable, read as `var.NAME`. Its [definition] is its `variable "<name>" {}`
 * block, which carries the `default` or its absence, next to every caller that supplies
 * an `<name> = …` and every `*.tfvars` that does the same. [fromDeclaration] is the
 * values on their own, falling back to the reads. [usages] are the `var.NAME` reads
 * inside the folder together with the values.
 */
internal data class TfVariable(val dir: Path, val name: String) : TfSymbol {

    override fun definition(context: TfContext): StructureAnswer =
        (listOfNotNull(declaration(context)) + values(context)).let { hits ->
            if (hits.isEmpty()) {
                StructureAnswer.none(
                    "var.$name is not declared in ${context.named(dir)}: it has no variable \"$name\" block.",
                )
            } else {
                StructureAnswer(hits)
            }
        }

    override fun fromDeclaration(context: TfContext): StructureAnswer {
        val values = values(context)
        if (values.isNotEmpty()) return StructureAnswer(values)

        // Nothing supplies it, so show where it is read.
        val uses = usages(context)
        return uses.takeIf { it.hits.isNotEmpty() }
            ?: StructureAnswer.none("Nothing in this folder gives var.$name a value or reads it, so it takes its default.")
    }

    override fun usages(context: TfContext): StructureAnswer =
        (context.uses(dir) { it.root.text == "var" && it.part(0) == name } + values(context))
            .let { hits ->
                if (hits.isEmpty()) {
                    StructureAnswer.none("Nothing in this folder reads var.$name or gives it a value.")
                } else {
                    StructureAnswer(hits)
                }
            }

    /** The `variable` block, its `default` if it has one, else a note that there is none. */
    fun declaration(context: TfContext): StructureHit? {
        val (file, block) = context.find(dir, TfBlock.VARIABLE, name) ?: return null
        val default = block.attribute("default")
        val note = if (default != null) "default = ${context.value(default)}" else "required: no default"
        return context.hit(file, block.name!!.span, "variable", note, block.address)
    }

    /** Every caller that gives it a value and every `*.tfvars` file that does. */
    private fun values(context: TfContext): List<StructureHit> {
        val fromCallers = context.callers(dir).mapNotNull { (file, call) ->
            val argument = call.attribute(name) ?: return@mapNotNull null
            context.hit(file, argument.nameSpan, "argument", "${call.address}: $name = ${context.value(argument)}", call.address)
        }
        val fromTfvars = context.tfvars(dir).mapNotNull { file ->
            val attribute = file.attributes.firstOrNull { it.name == name } ?: return@mapNotNull null
            context.hit(file, attribute.nameSpan, "tfvars", "$name = ${context.value(attribute)}")
        }
        return fromCallers + fromTfvars
    }
}
