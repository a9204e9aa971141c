package com.altatix.navigation

/** A navigation failure with a [status] code and a message for the user. */
class NavigationException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
