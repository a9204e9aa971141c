/*
 * Finds the chart symbol under the cursor by looking at which kind of file the cursor is in: a
 * template, the chart file, or any other YAML file, which is read as a values overlay. Each branch
 * wraps the symbol in a HelmLocated, flagged as a declaration or a use. In templates, defines,
 * includes and file paths are tested before dotted expressions. The root segment of an expression
 * then picks the symbol, and roots the chart does not define become HelmNothing with an
 * explanation. Null means nothing under the cursor maps to a symbol.
 */
package com.altatix.navigation.structure.helm

import java.nio.file.Path

/** What the cursor is on, read from the text rather than from a tree. */
internal object HelmLocator {
    fun locate(context: HelmContext): HelmLocated? {
        val path = context.place.file
        val offset = context.place.offset
        val chart = context.chartOf(path)

        return when {
            // The templates test comes before the chart-file test, and both need a known chart; a
            // YAML file in the chart that is neither falls through to the overlay branch.
            chart != null && path.startsWith(chart.templates) ->
                inTemplate(context, chart, path, offset)

            chart != null && path == chart.chartFile -> inChartFile(context, chart, offset)

            !HelmContext.isYaml(path.fileName.toString()) -> null

            else -> {
                // A values overlay file: a value-setting key names the value it sets.
                val owner = context.ownerOf(path) ?: return null
                // The chart that owns the overlay resolves the key, so a key path such as
                // image.tag becomes that chart's value image.tag, marked as its declaration.
                context.values(path)?.keyAt(offset)?.let { HelmLocated(HelmValue(owner, it.path), declaration = true) }
            }
        }
    }

    private fun inTemplate(
        context: HelmContext,
        chart: HelmChart,
        path: Path,
        offset: Int,
    ): HelmLocated? {
        val template = context.template(path) ?: return null

        // A definition is a declaration; includes and file paths are uses.
        template.defines.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmDefine(chart, it.name), declaration = true)
        }
        // Defines are checked first, so a position on a define's name is reported as a declaration
        // and not as a use.
        template.includes.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmDefine(chart, it.name), declaration = false)
        }
        template.files.firstOrNull { it.span.contains(offset) }?.let {
            return HelmLocated(HelmFile(chart, it.name), declaration = false)
        }

        // The expression covering the offset, and the part we are inside.
        val ref = template.refs
            .filter { it.span.contains(offset) }
            .minByOrNull { it.span.end - it.span.start }
            ?: return null
        // When no part contains the offset, the last part is used, so the whole expression is
        // taken.
        val partIndex = ref.parts.indexOfFirst { it.span.contains(offset) }.takeIf { it >= 0 } ?: ref.parts.lastIndex
        val dotted = ref.path(partIndex)
            ?: return HelmLocated(
                HelmNothing(
                    "This starts at a template variable, which the template sets as it runs; " +
                        "follow the line that sets it.",
                ),
            )

        // For example, .Values.image.tag gives ["Values", "image", "tag"], and the rest, ["image",
        // "tag"], names the value.
        val symbol: HelmSymbol = when (dotted.first()) {
            "Values" -> HelmValue(chart, dotted.drop(1))
            "Release" -> HelmNothing(
                "Helm sets .Release" + dotted.getOrNull(1)?.let { ".$it" }.orEmpty() +
                    " when the chart is installed or upgraded: the release's name, namespace and revision " +
                    "come from the helm command, not from the chart.",
            )
            "Capabilities" -> HelmNothing(
                ".Capabilities is what the cluster supports (its Kubernetes version and APIs), " +
                    "read when the chart is installed.",
            )
            "Template" -> HelmNothing(".Template is the template being rendered: its name and folder.")
            "Chart" -> HelmChartField(chart, dotted.getOrNull(1))
            "Files" -> HelmNothing(
                ".Files reads the chart's own files: put the caret on the path given to .Files.Get.",
            )
            else -> HelmNothing(
                "." + dotted.joinToString(".") + " is a field of what `.` holds here, which the chart " +
                    "does not say: it is whatever was passed to this template.",
            )
        }
        return HelmLocated(symbol, declaration = false)
    }

    private fun inChartFile(context: HelmContext, chart: HelmChart, offset: Int): HelmLocated? {
        val chartYaml = context.values(chart.chartFile) ?: return null

        // Values are tested before keys, so a dependency's name value resolves to the sub-chart.
        chartYaml.valueAt(offset)?.let { entry ->
            // `dependencies: - name:` names a sub-chart.
            if (entry.path.size == 3 && entry.path[0] == "dependencies" && entry.path[2] == "name") {
                return HelmLocated(HelmDependency(chart, entry.value), declaration = false)
            }
        }
        // Only top-level keys count; the first letter is raised so that appVersion matches the
        // template field AppVersion.
        chartYaml.keyAt(offset)?.let { entry ->
            if (entry.path.size == 1) return HelmLocated(HelmChartField(chart, entry.path.first().replaceFirstChar { it.uppercase() }), declaration = true)
        }
        return null
    }
}
