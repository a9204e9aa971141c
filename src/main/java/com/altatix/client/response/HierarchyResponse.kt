package com.altatix.client.response

/** A hierarchy's [node] and its [children] in the asked direction; [approximate] when read from the source. */
data class HierarchyResponse(
    val status: String,
    val message: String? = null,
    val server: String? = null,
    val node: HierarchyNodeResponse? = null,
    val children: List<HierarchyNodeResponse> = emptyList(),
    val resolved: Boolean = false,
    val approximate: Boolean = false,
)

/** One node; [handle] expands it later. */
data class HierarchyNodeResponse(
    val handle: String,
    val name: String,
    val detail: String?,
    val kind: String,
    val target: NavigationTargetResponse,
    /** Where the calls between it and its parent node are. */
    val calls: List<NavigationTargetResponse> = emptyList(),
)
