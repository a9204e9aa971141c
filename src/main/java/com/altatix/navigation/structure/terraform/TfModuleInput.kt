package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer

/** An argument passed to a module: a variable of the child, in the child's folder. */
internal data class TfModuleInput(val variable: TfVariable) : TfSymbol {

    override fun definition(context: TfContext): StructureAnswer {
        val hit = variable.declaration(context)
            ?: return StructureAnswer.none(
                "The module in ${context.named(variable.dir)} has no variable " +
                    "\"${variable.name}\", so Terraform refuses this argument."
            )
        return StructureAnswer(listOf(hit))
    }

    /** Uses of the variable inside the child module. */
    override fun usages(context: TfContext): StructureAnswer = variable.usages(context)
}
