package com.altatix.sourceparser

import kotlinx.coroutines.Dispatchers

/** Where parsing runs: a bounded share of the IO threads, so parses cannot crowd out other work. */
object ParseLimit {
    private const val PARALLEL = 4

    val dispatcher = Dispatchers.IO.limitedParallelism(PARALLEL)
}
