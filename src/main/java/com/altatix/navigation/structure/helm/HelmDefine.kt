/*
 * Finds where a named template is declared and where it is included by scanning the template files
 * of every chart that context.tree returns for this chart. Both lookups turn each match into a hit
 * through context.hit and report an empty result with StructureAnswer.none and a message.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/**
 * A named template, declared with `{{ define "name" }}`.
 */
data class HelmDefine(
    val chart: HelmChart,
    val name: String,
) : HelmSymbol {

    /** Every `define` of the name, across the whole chart tree. */
    override fun definition(context: HelmContext): StructureAnswer {
        // The lambda's chart shadows the property, so each tree member's templates are read; names
        // must match exactly.
        val hits = context.tree(chart).flatMap { chart ->
            context.templateFiles(chart).flatMap { file ->
                file.defines.filter { it.name == name }.map {
                    context.hit(file, it.span, "define", container = "define \"$name\"")
                }
            }
        }
        return if (hits.isEmpty()) {
            // Outside the lambda, chart is the property again, so the message names the topmost
            // chart.
            StructureAnswer.none("No template of ${chart.top.name} or its subcharts defines \"$name\".")
        } else {
            StructureAnswer(hits)
        }
    }

    /**
     * Every `include` of the name, across the whole chart tree.
     */
    override fun usages(context: HelmContext): StructureAnswer {
        val hits = context.tree(chart).flatMap { chart ->
            context.templateFiles(chart).flatMap { file ->
                file.includes.filter { it.name == name }.map {
                    // Unlike a define hit, the container label comes from the include itself.
                    context.hit(file, it.span, "reference", container = it.container)
                }
            }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.none("Nothing includes \"$name\".")
        } else {
            StructureAnswer(hits)
        }
    }
}
