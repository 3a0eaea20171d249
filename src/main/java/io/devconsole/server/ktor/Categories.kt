package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** True when [category] (network, mocks, state, push or inspection) is among the captured categories. */
internal fun categoryEnabled(application: Application, metadata: ServerMetadata, category: String): Boolean =
    category in metadata.captureCategories

@JvmName("categoryEnabledOn")
internal fun Application.categoryEnabled(metadata: ServerMetadata, category: String): Boolean =
    categoryEnabled(this, metadata, category)

/** Answers 403 CATEGORY_DISABLED for [category]; writes no audit entry. */
internal suspend fun respondCategoryDisabled(call: ApplicationCall, category: String) {
    call.respondText(
        """{"code":"CATEGORY_DISABLED","category":"${escapeJson(category)}"}""",
        status = HttpStatusCode.Forbidden,
    )
}

@JvmName("respondCategoryDisabledOn")
internal suspend fun ApplicationCall.respondCategoryDisabled(category: String) {
    respondCategoryDisabled(this, category)
}
