/*
 * HelmValue answers navigation queries for one values path in a chart: where the path is set, and
 * which templates read it. definition collects the setters: the chart's values.yaml default,
 * override values files, the parent chart's values, and a subchart's own defaults. fromDeclaration
 * and usages pair template reads with the default or the overrides. Reads are found by matching
 * each template reference's resolved path against Values plus the path, in the chart itself and,
 * when the first segment is a subchart key, in that subchart with the key removed. Every lookup
 * goes through the HelmContext passed to each call, and the class keeps no state beyond chart and
 * path.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit

internal data class HelmValue(
    val chart: HelmChart,
    val path: List<String>,
) : HelmSymbol {

    /** The path as a template writes it. */
    private val name: String
        get() = ".$VALUES.${HelmPath.text(path)}".removeSuffix(".")

    override fun definition(context: HelmContext): StructureAnswer {
        // An empty path stands for the whole values tree, so the answer is the top of the chart's
        // values file rather than a key.
        if (path.isEmpty()) {
            return StructureAnswer(listOfNotNull(context.top(chart.values, "default", "${chart.name}'s default values")))
        }

        val setters = setters(context)
        if (setters.isEmpty()) {
            return StructureAnswer.none(
                "$name is not set in ${chart.name}'s values.yaml or any of its values files, " +
                    "so the template gets nothing there unless it gives a default.",
            )
        }

        return StructureAnswer(setters)
    }

    override fun fromDeclaration(context: HelmContext): StructureAnswer {
        // When the current place is already in the chart's values.yaml, the default is left out;
        // otherwise it is listed ahead of the reads.
        val declaration =
            if (context.place.file != chart.values) defaults(context) else null

        val hits = listOfNotNull(declaration) + reads(context)
        if (hits.isEmpty()) {
            return StructureAnswer.none("No template of ${chart.name} reads $name.")
        }

        return StructureAnswer(hits)
    }

    override fun usages(context: HelmContext): StructureAnswer {
        val current = context.place.file
        // Overrides in the current file are dropped, so the query's own file is not listed as a
        // setter.
        val sets = overrides(context).filterNot { it.file == current }
        val hits = reads(context) + sets
        if (hits.isEmpty()) {
            return StructureAnswer.none("No template of ${chart.name} reads $name, and no values file sets it.")
        }

        return StructureAnswer(hits)
    }

    /** The default, any override, where the parent sets it, and a subchart's own default. */
    private fun setters(context: HelmContext): List<StructureHit> =
        listOfNotNull(defaults(context)) +
            overrides(context) +
            fromParent(context) +
            subchartDefaults(context)

    private fun defaults(context: HelmContext): StructureHit? {
        val file = context.values(chart.values) ?: return null
        val exact = file.exact(path)
        if (exact != null) {
            return context.hit(
                file,
                exact.key,
                "default",
                "${HelmPath.text(path)}: ${exact.value}",
                HelmPath.text(path),
            )
        }

        // Without an exact key, the deepest existing ancestor is reported, e.g. the image key for
        // image.tag when values.yaml only sets image.
        val ancestor = file.deepest(path) ?: return null
        return context.hit(
            file,
            ancestor.key,
            "default",
            "sets ${HelmPath.text(ancestor.path)}, not ${HelmPath.text(path)}",
            HelmPath.text(ancestor.path),
        )
    }

    /**
     * Only exact matches count in override files; there is no ancestor fallback here.
     */
    private fun overrides(context: HelmContext): List<StructureHit> =
        context.overrides(chart).mapNotNull { file ->
            val match = file.exact(path) ?: return@mapNotNull null
            context.hit(
                file,
                match.key,
                "override",
                "${HelmPath.text(path)}: ${match.value}",
                HelmPath.text(path),
            )
        }

    /** A parent's values reach a subchart under the subchart's key, or its `global`. */
    private fun fromParent(context: HelmContext): List<StructureHit> {
        val parent = chart.parent ?: return emptyList()
        val under =
            when {
                // Global paths are looked up unchanged in the parent. Others are prefixed with the
                // subchart's key, or its name when the key is null, e.g. port in a subchart keyed
                // db becomes db.port.
                path.firstOrNull() == "global" -> path
                else -> listOf(chart.key ?: chart.name) + path
            }

        // The parent's values.yaml is searched first, then each of its override files.
        return (listOfNotNull(context.values(parent.values)) + context.overrides(parent)).mapNotNull { file ->
            val match = file.exact(under) ?: return@mapNotNull null
            context.hit(
                file,
                match.key,
                "parent",
                "${HelmPath.text(under)}: ${match.value}",
                HelmPath.text(under),
            )
        }
    }

    /** A subchart's own defaults, for a path under that subchart's key. */
    private fun subchartDefaults(context: HelmContext): List<StructureHit> {
        val head = path.firstOrNull() ?: return emptyList()
        // The first segment must equal a subchart's key, and the rest is looked up in that
        // subchart's values, e.g. db.port becomes port.
        val subchart = context.subcharts(chart).firstOrNull { it.key == head } ?: return emptyList()
        val file = context.values(subchart.values) ?: return emptyList()
        val exact = file.exact(path.drop(1))
        if (exact == null) {
            return emptyList()
        }

        return listOf(
            context.hit(
                file,
                exact.key,
                "subchart",
                "${HelmPath.text(path.drop(1))}: ${exact.value}",
                HelmPath.text(path.drop(1)),
            ),
        )
    }

    private fun reads(context: HelmContext): List<StructureHit> {
        val head = path.firstOrNull()
        val subchart = head?.let { key -> context.subcharts(chart).firstOrNull { it.key == key } }
        val own = readsIn(context, chart, path)
        // A path under a subchart key also counts the subchart's own templates, which read it
        // without the key.
        val sub = subchart?.let { readsIn(context, it, path.drop(1)) } ?: emptyList()
        return own + sub
    }

    private fun readsIn(
        context: HelmContext,
        chart: HelmChart,
        path: List<String>,
    ): List<StructureHit> {
        val dotted = listOf(VALUES) + path
        return context.templateFiles(chart).flatMap { file ->
            file.refs.mapNotNull { ref ->
                val resolved = ref.path() ?: return@mapNotNull null
                // A prefix match also counts deeper reads, so .Values.image.tag.x is a read of
                // image.tag.
                if (!HelmPath.startsWith(resolved, dotted)) {
                    return@mapNotNull null
                }

                // e.g. dotted [Values, image, tag] with a dot of size 1 gives end 1, so the span
                // covers parts 0 to 1.
                val end = dotted.size - 1 - ref.dot!!.size
                if (end < 0) {
                    // No written part of the reference covers the wanted path
                    return@mapNotNull null
                }
                // The span stops at the part that completes the wanted path, so a longer reference
                // highlights only that prefix.
                val span = Span(
                    start = ref.parts.first().span.start,
                    end = ref.parts[end].span.end,
                )
                context.hit(file, span, "reference", container = ref.container)
            }
        }
    }

    private companion object {
        const val VALUES: String = "Values"
    }
}
