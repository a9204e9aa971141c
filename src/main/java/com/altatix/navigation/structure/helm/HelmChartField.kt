package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/**
 * A field of the built-in `.Chart` object, as written in `Chart.yaml`: `name`, `version`, `appVersion`.
 */
data class HelmChartField(
    val chart: HelmChart,
    /** The Go field name, or null for the whole `.Chart` object. */
    val field: String?,
) : HelmSymbol {

    override fun definition(context: HelmContext): StructureAnswer {
        val chartYaml = context.values(chart.chartFile)
            ?: return StructureAnswer.none("${chart.name} has no readable Chart.yaml.")
        if (field == null) return StructureAnswer(listOfNotNull(context.top(chart.chartFile, "chart")))
        // Chart.yaml keys start lowercase where the Go field names start uppercase
        val key = field.replaceFirstChar { it.lowercase() }
        val entry = chartYaml.exact(listOf(key))
            ?: return StructureAnswer.none("${chart.name}'s Chart.yaml does not set $key.")
        return StructureAnswer(listOf(context.hit(chartYaml, entry.key, "chart", "$key: ${entry.value}", key)))
    }

    override fun usages(context: HelmContext): StructureAnswer {
        val hits = context.templateFiles(chart).flatMap { file ->
            file.refs.filter { it.path() == listOfNotNull("Chart", field) }.map { ref ->
                context.hit(
                    file,
                    ref.span,
                    "reference", container = ref.container,
                )
            }
        }
        return if (hits.isEmpty()) {
            StructureAnswer.none("No template of ${chart.name} reads .Chart.$field.")
        } else {
            StructureAnswer(hits)
        }
    }
}
