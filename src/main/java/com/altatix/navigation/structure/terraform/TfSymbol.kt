package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer

/**
 * One HCL construct this plugin knows how to follow: each finds its definition and its usages.
 */
internal sealed interface TfSymbol {

    fun definition(context: TfContext): StructureAnswer

    fun usages(context: TfContext): StructureAnswer

    /** Asked from the declaration itself; answers with its usages. */
    fun fromDeclaration(context: TfContext): StructureAnswer = usages(context)
}
