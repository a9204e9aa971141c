package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/** What a yaml or a template points at. */
internal sealed interface HelmSymbol {
    fun definition(context: HelmContext): StructureAnswer

    fun fromDeclaration(context: HelmContext): StructureAnswer = usages(context)

    fun usages(context: HelmContext): StructureAnswer
}
