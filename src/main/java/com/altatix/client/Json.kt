package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The one JSON mapper of the client's messages. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
