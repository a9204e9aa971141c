package com.altatix.navigation

/** A name and the sites recorded for it. */
data class IndexCallers(
    val name: String,
    val sites: List<Pair<String, Int>>,
)
