package com.altatix.client.response

/** A file's text, with a short [hash] of it and its [lineEndings] (`lf` or `crlf`). */
data class FileTextResponse(
    val path: String,
    val text: String,
    val hash: String,
    val lineEndings: String,
)
