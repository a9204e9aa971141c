package com.altatix.navigation.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.navigation.NavigationException
import com.altatix.navigation.NavigationManager
import com.altatix.sourceparser.Declaration
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.UsagePlace
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/*
 * Reads what a symbol is, wherever it lives — the project, a library, the SDK, the standard library.
 *
 * Where a name is declared is not where it is called — a function is declared somewhere and called
 * everywhere — so the search is for a place it is *used*. A word with no use of its own cannot be asked
 * about: there is nothing to follow its declaration from.
 */
class ReadDeclarationTool(
    private val navigation: NavigationManager,
    /**
     * Project files where [word] is used, each with the lines, as an inclusive range, to look in.
     */
    private val uses: suspend (word: String) -> List<Pair<String, IntRange>>,
    private val text: suspend (path: String) -> String?,
) : AgentTool {
    override val name = "read_declaration"
    override val title = "Reading a declaration"
    override val description = "Read how a type, function or property is declared where it comes from: " +
        "a library, the SDK or the language's standard library included, at the version this project " +
        "uses (the language's own server follows a use of it there). Give `name` (`DeepRecursiveFunction`, " +
        "`ArrayList`, `Owner.member` for one member) and, when you know one, the `file` and `line` of a " +
        "use. Returns the declaration with its doc comment; a long type comes as its header and its " +
        "members' signatures. For the project's own code, read_code reads it faster."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty(
            "name",
            "The name: `Type`, `function`, or `Type.member` for one member of a type.",
        )
        .addStringProperty("file", "A project file where it is used, when you know one.")
        .addIntegerProperty("line", "The 1-based line of that use in the file.")
        .required("name")
        .build()
    override val effect = ToolEffect.READ
    override val cacheable = true

    override suspend fun call(call: ToolCall): ToolResult {
        val args = call.arguments
        val requested = args.text("name")
            ?: throw refusal("name is required.")
        val (word, member) = parts(requested)
        val file = args.text("file")
        val line = args["line"]?.takeIf { it.isNumber }?.asInt()

        // A use of the name to follow: the one the model names, or the first places the name is used.
        val places = if (file != null) {
            listOf(file to if (line != null) line..line else 1..Int.MAX_VALUE)
        } else {
            uses(word).take(TRIES)
        }
        if (places.isEmpty()) {
            throw refusal(
                "\"$word\" is not written anywhere in this project's code, so there is no use to " +
                    "follow.",
                "give the file and line of a use, or ask search_code.",
            )
        }
        var failure: String? = null
        for ((placeFile, lines) in places) {
            val source = text(placeFile) ?: continue
            val use = useOf(source, word, lines) ?: continue
            val response = try {
                navigation.definition(
                    NavigationRequest(placeFile, source, use.line, use.character),
                ) ?: continue
            } catch (e: NavigationException) {
                failure = e.message
                continue
            }
            if (response.status == "resolved" && response.targets.isNotEmpty()) {
                return read(requested, word, member, response.targets.first(), response.targets.size)
            }
            failure = response.message ?: failure
        }
        val where = if (file != null) "$file${line?.let { ":$it" } ?: ""}" else "its uses in this project"
        throw refusal(
            "The language server could not follow \"$word\" from $where.${failure?.let { " $it" } ?: ""}",
            "it may be a name of the language itself; answer from what you know and say so.",
        )
    }

    private suspend fun read(
        asked: String,
        word: String,
        member: String?,
        target: NavigationTargetResponse,
        count: Int,
    ): ToolResult {
        val source = (
            if (target.external) {
                try {
                    navigation.source(target.path)?.text
                } catch (_: NavigationException) {
                    null
                }
            } else {
                text(target.path)
            }
            )
            ?: throw refusal("The declaration of \"$word\" is in ${target.label}, which could not be read.")
        val lines = source.lines()
        val place = UsagePlace(target.line, target.character)
        val declaration: Declaration? = withContext(
            ParseLimit.dispatcher,
            DeclarationAt(member, target, source, place),
        )

        val from = if (target.external) "${target.label} (a library's source, read-only)" else target.label
        val others = if (count > 1) {
            " The server named ${count - 1} more (overloads, or other declarations of it)."
        } else {
            ""
        }
        if (declaration == null) {
            // A declaration nothing could size falls back to a window around where the server named it.
            val first = (target.line + 1 - AROUND).coerceAtLeast(1)
            val last = (target.line + 1 + AROUND).coerceAtMost(lines.size)
            return result(
                "$asked is declared in $from at line ${target.line + 1}. Its declaration could not " +
                    "be read from the file's syntax, so these are lines $first-$last around it.$others" +
                    "\n${numbered(lines, first, last)}",
                asked,
            )
        }

        val extent = declaration.endLine - declaration.startLine + 1
        if (declaration.isType && extent > WHOLE_LINES && declaration.members.isNotEmpty()) {
            val header = (declaration.members.first().line - 1).coerceAtLeast(declaration.nameLine)
            val members = declaration.members.joinToString("\n") { "${it.line.toString().padStart(6)}  ${it.signature}" }
            return result(
                "${declaration.name} (${declaration.kind}) is declared in $from, lines " +
                    "${declaration.startLine}-${declaration.endLine}: $extent lines, longer than is " +
                    "read whole, so here are its doc comment and header, then each of its " +
                    "${declaration.members.size} members' first line. Their bodies are left out.$others" +
                    "\n${numbered(lines, declaration.startLine, header)}\n  …\n$members" +
                    "\n${numbered(lines, declaration.endLine, declaration.endLine)}",
                "${declaration.name} (outline)",
                "read_declaration with name `${declaration.name}.member` reads one member whole.",
            )
        }
        if (extent > GUARD_LINES) {
            return result(
                "${declaration.name} is declared in $from, lines ${declaration.startLine}-" +
                    "${declaration.endLine}: $extent lines, too long to read here; only its first line " +
                    "is shown.$others" +
                    "\n${numbered(lines, declaration.nameLine, declaration.nameLine)}",
                declaration.name,
            )
        }
        return result(
            "${declaration.name} (${declaration.kind}) is declared in $from, lines " +
                "${declaration.startLine}-${declaration.endLine}.$others" +
                "\n${numbered(lines, declaration.startLine, declaration.endLine)}",
            describe(declaration, target),
        )
    }

    private fun describe(declaration: Declaration, target: NavigationTargetResponse): String =
        "${declaration.name} · ${target.label.substringAfterLast('/')}"

    private fun result(text: String, summary: String, next: String? = null): ToolResult = ToolResult.success(
        text + (next?.let { "\n\nNext: $it" }.orEmpty()),
        listOf(ToolOutput("summary", summary)),
    )

    private fun refusal(message: String, next: String? = null) = SessionRefusal(message + (next?.let { "\nNext: $it" }.orEmpty()))

    /** The trimmed text of a field, or null when it is missing, null or blank. */
    private fun JsonNode.text(name: String): String? =
        get(name)?.takeIf { !it.isNull }?.asString()?.trim()?.takeIf { !it.isBlank() }

    private companion object {
        /** A declaration shorter than this is read whole. */
        const val WHOLE_LINES = 200

        /** Beyond it a declaration is too long to read at all. */
        const val GUARD_LINES = 3000

        /** The uses of one name the search will follow before giving up. */
        const val TRIES = 6

        /** Lines around a declaration the syntax cannot be trusted with. */
        const val AROUND = 20

        /** `Owner.member` asks for one member; otherwise the last part of the name as asked. */
        fun parts(asked: String): Pair<String, String?> {
            val segments = asked.trim().removeSuffix("()").split('.').filter { it.isNotBlank() }
            if (
                segments.size >= 2 &&
                segments[segments.size - 2].first().isUpperCase() &&
                !segments.last().first().isUpperCase()
            ) {
                return segments[segments.size - 2] to segments.last()
            }
            return segments.last() to null
        }

        /**
         * The position of the first whole-word use of [word] in [lines] of [source].
         *
         * A plain substring would answer for a longer name that contains this one.
         */
        fun useOf(source: String, word: String, lines: IntRange): UsagePlace? {
            val all = source.lines()
            for (number in lines.first.coerceAtLeast(1)..lines.last.coerceAtMost(all.size)) {
                val line = all[number - 1]
                var from = 0
                while (true) {
                    val at = line.indexOf(word, from)
                    if (at < 0) break
                    val before = line.getOrNull(at - 1)
                    val after = line.getOrNull(at + word.length)
                    if (!partOfName(before) && !partOfName(after)) return UsagePlace(number - 1, at)
                    from = at + 1
                }
            }
            return null
        }

        private fun partOfName(c: Char?) = c != null && (c.isLetterOrDigit() || c == '_')

        fun numbered(lines: List<String>, first: Int, last: Int): String = (first..last)
            .filter { it in 1..lines.size }
            .joinToString("\n") { number -> "${number.toString().padStart(6)}  ${lines[number - 1]}" }
    }
}
