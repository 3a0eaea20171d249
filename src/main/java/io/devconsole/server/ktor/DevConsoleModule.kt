/*
 * Wires the console's whole HTTP surface onto a Ktor Application. A Host-header check runs before
 * every call, and routing then maps each path to a handler given the config values and shared
 * objects it needs. Some objects are created once per install: the RedactionEngine, the redacting
 * wrappers for the audit log and composer collections, and the report rate limiter. Every request
 * therefore works with the same instances of them. POST /api/session turns a session code into a
 * bearer token and CSRF token; most other API routes are handed sessionAuthority. Route lambdas
 * read config fields on each call.
 */
package io.devconsole.server.ktor

import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.SessionAuthority
import io.devconsole.server.api.SessionCodeAuthority
import io.devconsole.server.api.SessionCodeExchangeResult
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket

/**
 * Mounts the dashboard, the JSON API and the event stream. Config values are read per request, so a
 * host may change them while the server runs. [onStopRequested] runs after an accepted session stop.
 */
public fun Application.devConsoleModule(
    config: DevConsoleModuleConfig,
    sessionAuthority: SessionAuthority,
    sessionCodeAuthority: SessionCodeAuthority,
    onStopRequested: () -> Unit = {},
) {
    // The webSocket route for /api/stream needs this plugin installed on the same application, so
    // it stays ahead of routing.
    install(WebSockets)
    // Inside the route lambdas this is the call context, not the Application. The Application is
    // kept here so handlers can be passed it together with config.metadata.
    val app = this
    // Built once from the policy held at install time, so assigning a new config.redactionPolicy
    // later does not rebuild it. endpointInfoRoute, though, is passed the current policy on every
    // request.
    val redaction = RedactionEngine(config.redactionPolicy)
    // Routes are handed this wrapper, never config.commandAuditLog directly, so every recorded
    // command's parameters pass through the engine. It wraps the log that was held at install
    // time.
    val auditLog = RedactingCommandAuditLog(config.commandAuditLog, redaction)
    // The collections route reads through this wrapper, so saved header values are redacted on the
    // way out.
    val composerCollections = RedactingComposerCollectionStore(config.composerCollections, redaction)
    // One limiter for the whole module, created outside the routes so its state carries across
    // calls. Only /api/report receives it.
    val reportLimiter = SlidingWindowRateLimiter(5, 60_000)

    // Runs in the Plugins phase, ahead of routing, for every request, including static assets,
    // /api/session and the WebSocket upgrade. The host filter is rebuilt from config.allowedHosts
    // on each call, so a change applies from the next request. A missing Host header is passed as
    // an empty string.
    intercept(ApplicationCallPipeline.Plugins) {
        if (!PermitsHostFunction(config.allowedHosts)(call.request.headers[HttpHeaders.Host].orEmpty())) {
            call.respondText("""{"code":"HOST_REJECTED"}""", ContentType.Application.Json, HttpStatusCode.Forbidden)
            // finish() ends the pipeline after the 403, so no route handler runs for a rejected
            // host.
            finish()
        }
    }

    routing {
        get("/") { serveIndexPage() }
        get("/dashboard.js") { respondDashboardJs() }
        get("/dashboard.css") { respondCss() }
        get("/favicon.ico") { FaviconHandler()(this) }
        get("/api/hello") { respondAuthRequired(config.metadata) }

        // Needs no bearer session, since this is where one is obtained from the code shown to the
        // user. receiveParameters reads the form body. A missing code field becomes "", which
        // fails the length-checked comparison against the ten-character code and yields
        // SESSION_CODE_INVALID.
        post("/api/session") {
            val code = call.receiveParameters()["code"].orEmpty()
            // The User-Agent becomes the session's browser label; without one an empty label is
            // passed.
            val browserLabel = call.request.headers[HttpHeaders.UserAgent].orEmpty()
            // exchange runs under the code authority's lock and consumes the outstanding code only
            // on approval.
            when (val result = sessionCodeAuthority.exchange(code, browserLabel, call.request.origin.remoteAddress)) {
                is SessionCodeExchangeResult.Approved -> {
                    val session = result.session
                    // Called before respondText, which commits the response and its headers.
                    setStreamSessionCookie(call, session.token)
                    // Both tokens are escaped into a hand-built JSON body with the expiry as a
                    // bare number.
                    call.respondText(
                        """{"accessToken":"${escapeJson(session.token)}","csrfToken":"${escapeJson(session.csrfToken)}","expiresAtEpochMs":${session.expiresAtEpochMs}}""",
                        ContentType.Application.Json,
                    )
                }
                // Covers both no outstanding code and a mismatch; the caller cannot tell them
                // apart.
                SessionCodeExchangeResult.Invalid ->
                    call.respondText("""{"code":"SESSION_CODE_INVALID"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                // An expired code stays outstanding, so further attempts keep getting 410 until a
                // new code replaces it.
                SessionCodeExchangeResult.Expired ->
                    call.respondText("""{"code":"SESSION_CODE_EXPIRED"}""", ContentType.Application.Json, HttpStatusCode.Gone)
                // The code is not consumed here, so the same code can succeed later within its
                // lifetime if a session can then be created.
                SessionCodeExchangeResult.Rejected ->
                    call.respondText("""{"code":"SESSION_LIMIT_REACHED"}""", ContentType.Application.Json, HttpStatusCode.TooManyRequests)
            }
        }
        get("/api/session") { respondSessionInfo(sessionAuthority) }
        post("/api/session/refresh") { refreshSession(sessionAuthority) }
        post("/api/session/logout") { handleLogout(sessionAuthority) }
        // call.response.status() is whatever the handler set. onStopRequested runs only for 202
        // Accepted, after the handler has returned; a null or any other status skips it.
        post("/api/session/stop") {
            handleSessionStop(sessionAuthority, auditLog)
            if (call.response.status() == HttpStatusCode.Accepted) onStopRequested()
        }
        // sessionCodeAuthority holds at most one code, and each issueCode replaces it, so any
        // earlier code stops working. config.boundEndpoint is read per request, and a null
        // endpoint gives an empty browserUrl.
        post("/api/session/code") { rotateSessionCode(sessionAuthority, auditLog, config.boundEndpoint, sessionCodeAuthority) }
        get("/api/principals") { listPrincipals(sessionAuthority) }
        // Like every mutating route here, it is given the redacting audit log rather than the raw
        // one.
        delete("/api/principals/{id}") { revokePrincipal(sessionAuthority, auditLog) }
        get("/api/integrity") { respondSessionIntegrity(sessionAuthority, config.mockEngine, config.featureFlags, auditLog) }
        post("/api/integrity/reset") { resetSessionIntegrity(sessionAuthority, auditLog, config.mockEngine, config.featureFlags) }

        get("/api/status") {
            // statusRoute takes the call context explicitly as its first argument instead of as a
            // receiver.
            statusRoute(this, sessionAuthority, config.sdkHealth, config.networkTransactions, config.metadata, config.mockEngine, config.featureFlags, auditLog)
        }
        get("/api/sdk-health") { sdkHealthHandler(sessionAuthority, config.sdkHealth) }
        get("/api/endpoint") {
            // Receives the raw policy and the composer allow-list rather than the engine, with
            // composerEnabled read for this request.
            endpointInfoRoute(sessionAuthority, config.boundEndpoint, config.redactionPolicy, config.composerAllowedHosts, config.metadata, config.composerEnabled)
        }
        get("/api/report") {
            // The shared reportLimiter is passed in, so all report requests count against one
            // limiter.
            respondSessionReport(
                sessionAuthority, reportLimiter, config.timeline, config.networkTransactions, config.metadata,
                config.mockEngine, config.featureFlags, auditLog, config.sdkHealth,
            )
        }
        get("/api/sessions") { respondSessionRuns(sessionAuthority, config.sessionsProvider) }
        get("/api/audit") { respondCommandAuditLog(sessionAuthority, auditLog) }
        // The upgrade request has already passed the Host check above; streamHub is read from
        // config per connection.
        webSocket("/api/stream") { handleStreamSocket(sessionAuthority, config.streamHub) }

        get("/api/timeline") { timelineRoute(sessionAuthority, config.timeline) }
        put("/api/timeline/{id}/note") { handleSetNote(sessionAuthority, config.timeline, config.annotations) }
        get("/api/retained") { retainedCapturesRoute(sessionAuthority, config.retainedCaptures, config.attachmentMetadataReader) }

        get("/api/network") { networkTransactionsRoute(sessionAuthority, config.networkTransactions, app, config.metadata) }
        get("/api/network/{id}") { networkDetailRoute(this, sessionAuthority, config.networkTransactions, app, config.metadata) }
        get("/api/network/{id}/curl") { networkTransactionCurl(sessionAuthority, config.networkTransactions, redaction, app, config.metadata) }
        get("/api/network/{id}/events") { networkTransactionEvents(sessionAuthority, config.networkTransactions, config.timeline, app, config.metadata) }
        get("/api/network-export/har") { networkHarRoute(this, sessionAuthority, config.networkTransactions, redaction, app, config.metadata) }
        get("/api/network-export/postman") { networkPostmanRoute(this, sessionAuthority, config.networkTransactions, redaction, app, config.metadata) }
        // Resend gets composerEnabled, the composer allow-list and executor, the timeline and the
        // shared redaction engine, each read or shared per request.
        post("/api/network/{id}/resend") {
            resendTransaction(
                sessionAuthority, auditLog, config.composerEnabled, config.networkTransactions, config.composerAllowedHosts,
                config.composerExecutor, config.timeline, redaction, app, config.metadata,
            )
        }

        get("/api/mocks") { with(MockRulesGetHandler(sessionAuthority, config.mockEngine, config.mocksEditable, app, config.metadata)) { invoke() } }
        // Mock routes take config.mocksEditable as read on this request.
        post("/api/mocks") { handleMockRuleUpsert(sessionAuthority, auditLog, config.mocksEditable, config.mockEngine, app, config.metadata) }
        delete("/api/mocks/{id}") { deleteMockRule(sessionAuthority, auditLog, config.mocksEditable, config.mockEngine, app, config.metadata) }
        // A new MockRuleEnabledHandler is built on each request from the current config and
        // invoked with the call context.
        put("/api/mocks/{id}/enabled") {
            MockRuleEnabledHandler(sessionAuthority, auditLog, config.mocksEditable, app, config.metadata, config.mockEngine)(this)
        }
        get("/api/mocks-enabled") { mockStatusRoute(sessionAuthority, config.mockEngine, app, config.metadata) }
        put("/api/mocks-enabled") {
            // The handler is built per request, and with makes it the receiver so invoke() runs
            // inside the call context.
            with(MockEnabledPostHandler(sessionAuthority, auditLog, config.mocksEditable, config.mockEngine, app, config.metadata)) { invoke() }
        }
        post("/api/mocks-disable-all") { mockDisableAllRoute(sessionAuthority, auditLog, config.mockEngine, app, config.metadata) }
        get("/api/mocks-conflicts") { respondMockConflicts(sessionAuthority, config.mockEngine, app, config.metadata) }

        get("/api/capture-rules") { captureRulesList(sessionAuthority, config.captureRules, config.captureRulesEditable, app, config.metadata) }
        // Capture-rule writes take config.captureRulesEditable as read on this request.
        post("/api/capture-rules") { captureRuleUpsert(sessionAuthority, auditLog, config.captureRulesEditable, app, config.metadata, config.captureRules) }
        delete("/api/capture-rules/{id}") {
            // Like the mock handlers, DeleteCaptureRuleHandler is constructed per call and invoked
            // with the call context.
            DeleteCaptureRuleHandler(sessionAuthority, auditLog, config.captureRulesEditable, app, config.metadata, config.captureRules)(this)
        }

        get("/api/flags") { respondFeatureFlags(sessionAuthority, config.featureFlags, app, config.metadata) }
        put("/api/flags/{key}") {
            // Gets the redaction engine and the timeline; appendFlagOverride expects its before
            // and after values already redacted.
            devConsoleFlagOverride(sessionAuthority, auditLog, config.featureFlagsEditable, config.featureFlags, redaction, config.timeline, app, config.metadata)
        }
        get("/api/state") { stateRoute(sessionAuthority, config.stateRegistry, app, config.metadata, this) }
        get("/api/state/{id}") { respondState(sessionAuthority, config.stateRegistry, app, config.metadata) }
        post("/api/state/{id}/{command}") {
            // Both {id} and {command} are left for the handler to read, and
            // config.stateMutationsEnabled is passed as the gate.
            handleStateMutation(config.stateMutationsEnabled, sessionAuthority, auditLog, config.stateRegistry, app, config.metadata)
        }
        get("/api/remote-config") { respondRemoteConfigs(sessionAuthority, config.remoteConfigSnapshots, app, config.metadata) }
        delete("/api/preferences/{file}") {
            // Removal takes config.preferencesEditable as read on this request.
            removePreferenceEntry(sessionAuthority, auditLog, config.preferencesEditable, config.preferencesInspector, app, config.metadata)
        }

        get("/api/databases") { respondDatabaseNames(sessionAuthority, config.databaseEditable, app, config.metadata, config.databaseInspector) }
        get("/api/databases/{name}") { databaseListingRoute(sessionAuthority, app, config.metadata, config.databaseInspector) }
        get("/api/databases/{name}/{table}") { databaseQueryRoute(sessionAuthority, app, config.metadata, config.databaseInspector) }
        post("/api/databases/{name}/sql") {
            // SQL execution takes config.databaseEditable, the flag the database name listing also
            // receives.
            handleDatabaseSqlExecute(sessionAuthority, auditLog, config.databaseEditable, config.databaseInspector, app, config.metadata)
        }

        get("/api/files") { respondRoots(sessionAuthority, config.filesEditable, app, config.metadata, config.fileInspector) }
        get("/api/files/{root}") { respondFileListing(sessionAuthority, app, config.metadata, config.fileInspector) }
        get("/api/files/{root}/preview") { handlePreview(sessionAuthority, app, config.metadata, config.fileInspector) }
        // File writes all receive config.filesEditable; create uses a handler object invoked with
        // the call context.
        post("/api/files/{root}") { FilesCreateHandler(sessionAuthority, auditLog, config.filesEditable, config.fileInspector, app, config.metadata)(this) }
        put("/api/files/{root}") { replaceFileRoute(sessionAuthority, auditLog, config.filesEditable, config.fileInspector, app, config.metadata) }
        post("/api/files/{root}/rename") { handleFileRename(sessionAuthority, auditLog, config.filesEditable, config.fileInspector, app, config.metadata) }
        delete("/api/files/{root}") { handleDelete(sessionAuthority, auditLog, config.filesEditable, config.fileInspector, app, config.metadata) }

        get("/api/composer/collections") { listComposerCollections(sessionAuthority, composerCollections, redaction) }
        // Import gets the audit log and the redaction engine but neither the composer executor nor
        // any store.
        post("/api/composer/import") { importComposerCurl(sessionAuthority, auditLog, redaction) }
        post("/api/composer/execute") {
            // Gets the allow-list and executor plus networkTransactions and timeline, the two
            // targets recordComposerCapture writes to.
            handleComposerExecute(
                sessionAuthority, auditLog, config.composerAllowedHosts, config.composerExecutor,
                config.networkTransactions, config.timeline, redaction,
            )
        }

        get("/api/push") { pushRoute(sessionAuthority, config.pushStore, app, config.metadata, this) }
        // Simulating a push takes the audit log and the push simulator.
        post("/api/push/simulate") { pushSimulateHandler(sessionAuthority, auditLog, config.pushSimulator, app, config.metadata) }

        get("/api/evidence") {
            // The listing is scoped by config.currentSessionId, read per request.
            handleEvidenceList(sessionAuthority, config.evidenceStore, config.currentSessionId, config.attachmentMetadataReader)
        }
        post("/api/evidence") {
            // EvidenceFlagHandler is built per request with the timeline, network, socket and push
            // stores as well as the evidence store.
            EvidenceFlagHandler(
                sessionAuthority, auditLog, config.evidenceStore, config.timeline, config.networkTransactions,
                config.socketStore, config.pushStore, config.currentSessionId, config.attachmentMetadataReader,
            ).handle(this)
        }
        // Unflag, clear and report each pass config.currentSessionId together with the audit log.
        delete("/api/evidence/{kind}/{id}") { unflagEvidence(sessionAuthority, auditLog, config.evidenceStore, config.currentSessionId) }
        post("/api/evidence/clear") { clearEvidence(sessionAuthority, auditLog, config.evidenceStore, config.currentSessionId) }
        post("/api/evidence/report") { saveEvidenceReport(sessionAuthority, auditLog, config.evidenceStore, config.currentSessionId) }

        get("/api/export/estimate") {
            // The estimate gets the same data sources as POST /api/export below, but no audit log.
            handleExportRequest(
                sessionAuthority, config.currentSessionId, config.exportDirectory, config.evidenceStore, config.networkTransactions,
                config.metadata, config.attachmentReader, config.attachmentMetadataReader, config.sessionSnapshotProvider, redaction,
                config.timeline, config.retainedCaptures, config.annotations,
            )
        }
        post("/api/export") {
            // Export additionally receives the redacting audit log.
            handleDevConsoleExport(
                sessionAuthority, auditLog, config.exportDirectory, config.currentSessionId, config.evidenceStore,
                config.networkTransactions, config.metadata, config.attachmentReader, config.attachmentMetadataReader,
                config.sessionSnapshotProvider, redaction, config.timeline, config.retainedCaptures, config.annotations,
            )
        }
        get("/api/attachments/{id}") {
            // Download takes the redacting audit log along with the attachment reader and metadata
            // reader.
            downloadAttachment(sessionAuthority, config.attachmentReader, auditLog, config.attachmentMetadataReader)
        }
    }
}
