package com.altatix.sourceparser

/** A place in a text: 0-based line and character. */
data class UsagePlace(val line: Int, val character: Int)
