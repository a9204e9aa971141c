package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer

/** A symbol that can't be followed; both answers carry only its message. */
internal data class TfNothing(val message: String) : TfSymbol {
    override fun definition(context: TfContext): StructureAnswer =
        StructureAnswer.none(message)

    override fun usages(context: TfContext): StructureAnswer =
        StructureAnswer.none(message)
}
