package com.altatix.navigation

/** The index callers when the host hands in no index: there is none, so nothing is found. */
internal class NoIndexCallers : suspend (String, Int, Int) -> IndexCallers? {
    override suspend fun invoke(file: String, line: Int, character: Int): IndexCallers? = null
}
