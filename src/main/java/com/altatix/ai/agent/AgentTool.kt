package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent may call: what it is, what it takes, and what a call does. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema
    val effect: ToolEffect
    /** Whether the same call may be answered from an earlier result. */
    val cacheable: Boolean

    suspend fun call(call: ToolCall): ToolResult
}

/** What a tool does to the workspace. */
enum class ToolEffect { READ }

/** One call of a tool, with its JSON [arguments]. */
data class ToolCall(val arguments: JsonNode)

/** A named part of a result, such as its `summary`. */
data class ToolOutput(val kind: String, val text: String)

/** What a tool answers. */
data class ToolResult(val text: String, val outputs: List<ToolOutput>) {
    companion object {
        fun success(text: String, outputs: List<ToolOutput> = emptyList()) = ToolResult(text, outputs)
    }
}
