package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/**
 * A `dependencies:` entry, followed into the subchart of that name in the chart's `charts/` folder.
 */
data class HelmDependency(
    val chart: HelmChart,
    val name: String,
) : HelmSymbol {

    override fun definition(context: HelmContext): StructureAnswer {
        val child = context.subcharts(chart).firstOrNull { it.name == name || it.dir.fileName.toString() == name }
            ?: return StructureAnswer.none(
                "$name is not in ${chart.name}'s charts/ folder: helm dependency build downloads it as an archive."
            )
        return StructureAnswer(listOfNotNull(context.top(child.chartFile, "chart")))
    }

    /** Answers with the same subchart `Chart.yaml` as [definition]. */
    override fun usages(context: HelmContext): StructureAnswer = definition(context)
}
