package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.SourceText
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.StructurePlace
import java.nio.file.Files
import java.nio.file.Path

/** The per-place chart model. Holds every derived view, built lazily and cached. */
class HelmContext(val place: StructurePlace) {

    private val valueCache = HashMap<Path, ValuesFile?>()
    private val templateCache = HashMap<Path, TemplateFile?>()
    private val chartCache = HashMap<Path, HelmChart?>()

    val root: Path get() = place.root

    /** Parsed YAML file, or `null` when the bytes could not be read. */
    fun values(path: Path): ValuesFile? =
        valueCache.getOrPut(path) { place.files.read(path)?.let { ValuesFile.read(path, it) } }

    fun template(path: Path): TemplateFile? =
        templateCache.getOrPut(path) { place.files.read(path)?.let { TemplateFile.read(path, it) } }

    /** Every chart root in the place, including subcharts. */
    private val all: List<HelmChart> by lazy {
        place.files.everywhere { it == HelmChart.CHART_FILE }
            .mapNotNull { chart(it.parent) }
    }

    /** The chart a file belongs to (the nearest ancestor directory that owns a `Chart.yaml`). */
    fun chartOf(file: Path): HelmChart? = generateSequence(file.parent) { it.parent }
        .takeWhile { it.startsWith(root) }
        .firstOrNull { dir -> Files.isRegularFile(dir.resolve(HelmChart.CHART_FILE)) }
        ?.let { chart(it) }

    fun chart(dir: Path): HelmChart? = chartCache.getOrPut(dir) {
        val chartFile = dir.resolve(HelmChart.CHART_FILE)
        val chartValues = values(chartFile) ?: return@getOrPut null
        val name = chartValues.exact(listOf("name"))?.value ?: dir.fileName.toString()
        val parentDir = dir.parent
            ?.takeIf { it.fileName?.toString() == "charts" }
            ?.parent
            ?.takeIf { it.startsWith(root) && Files.isRegularFile(it.resolve(HelmChart.CHART_FILE)) }
        val parent = parentDir?.let { chart(it) }
        val alias = parent?.let { aliasIn(it, name) ?: name }
        HelmChart(dir, name, parent, alias)
    }

    private fun aliasIn(parent: HelmChart, name: String): String? {
        val entries = values(parent.chartFile)?.entries ?: return null
        return entries.firstNotNullOfOrNull { entry ->
            if (entry.path.size == 3 && entry.path[0] == "dependencies" && entry.path[2] == "name"
                && entry.value == name
            ) entry.path[1] else null
        }?.let { item ->
            entries.firstOrNull { it.path == listOf("dependencies", item, "alias") }?.value
        }
    }

    /** Subcharts vendored under a chart's `charts/` directory. */
    fun subcharts(chart: HelmChart): List<HelmChart> {
        val charts = chart.dir.resolve("charts")
        return place.files.inDirs(charts)
            .filter { Files.isRegularFile(it.resolve(HelmChart.CHART_FILE)) }
            .mapNotNull { chart(it) }
    }

    /** Every chart in the chart's tree, from its top chart down, depth-first (each chart before its subcharts). */
    fun tree(chart: HelmChart): List<HelmChart> = allUnder(chart.top)

    private fun allUnder(chart: HelmChart): List<HelmChart> = listOf(chart) + subcharts(chart).flatMap { allUnder(it) }

    /** Manifest templates that belong to a chart. */
    fun templateFiles(chart: HelmChart): List<TemplateFile> = place.files.everywhere { true }
        .filter { it.startsWith(chart.templates) }
        .mapNotNull { template(it) }

    /** Values override files owned by a chart, other than any chart's default values and anything under templates. */
    fun overrides(chart: HelmChart): List<ValuesFile> {
        val defaults = all.map { it.values }.toSet()
        return place.files.everywhere { isYaml(it) }
            .filter {
                isValues(it) && it !in defaults
                    && it.fileName.toString() != HelmChart.CHART_FILE && !inTemplates(it)
                    && ownerOf(it) == chart
            }
            .mapNotNull { values(it) }
    }

    /**
     * Owning chart of a file: its enclosing chart, else the top chart it is named for,
     * else the top chart sharing the longest path prefix with it.
     */
    fun ownerOf(file: Path): HelmChart? {
        chartOf(file)?.let { return it }
        val tops = all.filter { it.parent == null }
        if (tops.size <= 1) return tops.firstOrNull()
        val words = root.relativize(file).map { it.toString().substringBeforeLast('.').lowercase() }
        return tops.filter { c ->
            words.any { w ->
                w.contains(c.name.lowercase()) || w.contains(c.dir.fileName.toString().lowercase())
            }
        }.maxByOrNull { it.name.length }
            ?: tops.maxByOrNull { c -> c.dir.zip(file).takeWhile { (a, b) -> a == b }.size }
    }

    private fun inTemplates(file: Path): Boolean =
        chartOf(file)?.let { file.startsWith(it.templates) } ?: false

    /** A hit on a values fact. */
    fun hit(
        file: ValuesFile, span: Span, kind: String,
        note: String? = null, container: String? = null,
    ): StructureHit = file.source.hit(file.path, span, kind, note, container)

    /** A hit on a template fact; the container defaults to the place-relative path. */
    fun hit(
        file: TemplateFile,
        span: Span,
        kind: String,
        note: String? = null,
        container: String? = null,
    ): StructureHit =
        file.source.hit(file.path, span, kind, note, container ?: root.relativize(file.path).toString())

    /** A whole-file hit. */
    fun top(file: Path, kind: String, note: String? = null): StructureHit? =
        place.files.read(file)?.let { SourceText(it).hit(file, Span(0, 0), kind, note) }

    companion object {
        fun isYaml(name: String): Boolean = name.endsWith(".yaml") || name.endsWith(".yml")

        fun isValues(file: Path): Boolean {
            val name = file.fileName.toString()
            if (!isYaml(name)) return false
            val lower = name.lowercase()
            return "values" in lower || file.parent?.fileName?.toString() == "values"
        }
    }
}
