package com.altatix.navigation

/** A name and the sites recorded for it. */
internal data class IndexCallers(
    val name: String,
    val sites: List<Pair<String, Int>>,
)
