package com.altatix.client.response

/** The uses of a symbol; [symbols] names the base members whose uses are included, [indexed] an index's answer. */
data class UsagesResponse(
    val status: String,
    val uses: List<SymbolUseResponse> = emptyList(),
    val message: String? = null,
    val server: String? = null,
    val symbols: List<String> = emptyList(),
    val indexed: Boolean = false,
)

/** One use: where it is, whether it reads or writes, its line and the lines around it. */
data class SymbolUseResponse(
    val path: String,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val external: Boolean,
    val label: String,
    val usage: String,
    val container: String?,
    val test: Boolean,
    val preview: String,
    val context: List<String> = emptyList(),
    /** The base member the use was found through, or null for a direct use. */
    val via: String? = null,
)
