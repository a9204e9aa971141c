package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/**
 * The cursor is on something the chart does not define: both lookups answer with [message].
 */
data class HelmNothing(val message: String) : HelmSymbol {
    override fun definition(context: HelmContext): StructureAnswer = StructureAnswer.none(message)
    override fun usages(context: HelmContext): StructureAnswer = StructureAnswer.none(message)
}
