package com.altatix.ai.session

/** Thrown by a tool that refuses a call; the [message] goes back to the model. */
class SessionRefusal(override val message: String) : RuntimeException(message)
