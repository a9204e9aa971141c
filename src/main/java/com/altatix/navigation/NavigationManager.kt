package com.altatix.navigation

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.UsagesResponse

/**
 * Contract for the code-browsing surface. Queries may return null.
 */
interface NavigationManager {
    /** Declarations for the reference at [NavigationRequest]. */
    suspend fun definition(request: NavigationRequest): NavigationResponse?

    /** Implementing classes and overriding members for the reference. */
    suspend fun implementation(request: NavigationRequest): NavigationResponse?

    suspend fun typeDefinition(request: NavigationRequest): NavigationResponse?

    suspend fun superOf(request: NavigationRequest): NavigationResponse?

    /** The type hierarchy for a type. */
    suspend fun hierarchy(request: HierarchyRequest): HierarchyResponse?

    /** One node's neighbours in the requested direction. */
    suspend fun expand(request: HierarchyExpandRequest): HierarchyResponse?

    /** Usages of the symbol at [NavigationRequest]. */
    suspend fun usages(request: NavigationRequest): UsagesResponse?

    /** Usages of the symbol from the index. */
    suspend fun indexUsages(request: NavigationRequest): UsagesResponse?

    /** A text view of the library source behind a `lib:` ID. */
    suspend fun source(path: String): FileTextResponse?
}
