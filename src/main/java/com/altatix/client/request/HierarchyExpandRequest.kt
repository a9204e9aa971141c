package com.altatix.client.request

/** One node of an open hierarchy, by its handle [id], expanded in [direction]. */
data class HierarchyExpandRequest(val id: String, val direction: String)
