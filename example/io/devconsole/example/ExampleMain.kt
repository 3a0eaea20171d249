/*
 * Builds a demo host around the dev console and runs it until the server stops. It sets up an
 * in-memory run store with a live session and one from a day earlier. A wrapped timeline copies
 * every appended event into the retained captures and publishes it as JSON to open streams. A temp
 * directory holds sample files, a SQLite database and a properties file, and the module
 * configuration enables every editable feature. It then seeds a few events, an attachment, a
 * network transaction and a socket message, starts the server and polls until the server is no
 * longer bound. The wrapper is installed before the first record call, so every event recorded
 * here passes through it.
 */
package io.devconsole.example

import io.devconsole.composer.ComposerBodyType
import io.devconsole.composer.ComposerCollection
import io.devconsole.composer.ComposerRequest
import io.devconsole.composer.InMemoryComposerCollectionStore
import io.devconsole.network.BodyPreview
import io.devconsole.network.CapturedRequest
import io.devconsole.network.CapturedResponse
import io.devconsole.network.CapturedUrl
import io.devconsole.network.NetworkCapture
import io.devconsole.network.NetworkTransaction
import io.devconsole.push.InMemoryPushStore
import io.devconsole.remoteconfig.RemoteConfigSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.ServerStartResult
import io.devconsole.server.ktor.DevConsoleModuleConfig
import io.devconsole.server.ktor.DevConsoleServer
import io.devconsole.socket.InMemorySocketStore
import io.devconsole.socket.SocketEvent
import io.devconsole.state.FeatureFlag
import io.devconsole.state.FeatureFlagType
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.state.StateMutationResult
import io.devconsole.storage.api.RedactionApplicability
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.devconsole.stubs.DirectoryFileInspector
import io.devconsole.stubs.InMemoryEvidenceStore
import io.devconsole.stubs.InMemoryRetainedCaptures
import io.devconsole.stubs.InMemoryRunStorage
import io.devconsole.stubs.PropertiesPreferencesInspector
import io.devconsole.stubs.RecordingPushSimulator
import io.devconsole.stubs.SqliteDatabaseInspector
import io.devconsole.timeline.Timeline
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

/** Starts the console on loopback with a host-like configuration and runs until stopped. */
public fun main() {
    val config = DevConsoleModuleConfig()
    val now = System.currentTimeMillis()
    // The live run carries the module's default live session id, "current".
    val runs = InMemoryRunStorage(StoredSession("current", now))
    // The earlier run starts one day (86,400,000 ms) before now, so its two retained events fall 1
    // s and 5 s after that point.
    val earlier = now - 86_400_000
    runs.addSession(StoredSession("run-earlier", earlier))
    val retained = InMemoryRetainedCaptures()
    // These events are added to the retained captures directly rather than through the timeline,
    // so they are never published on the stream and never appended to the live timeline.
    retained.add(StoredEvent("earlier-1", 1, earlier + 1_000, 1_000_000, 1, "lifecycle", "app.start", "App started", sessionId = "run-earlier"))
    retained.add(StoredEvent("earlier-2", 2, earlier + 5_000, 5_000_000, 3, "network", "http.error", "GET /api/users 500", sessionId = "run-earlier"))

    // The host's timeline feeds the retained captures and every open stream as events are recorded,
    // the console's own (composer, flag overrides) included.
    val live = config.timeline
    // Delegating with `by live` forwards every other Timeline member unchanged. Only append is
    // overridden, and the copy it stores and publishes is the event that live.append returns, not
    // the one passed in.
    config.timeline = object : Timeline by live {
        override fun append(event: StoredEvent): StoredEvent = live.append(event).also {
            retained.add(it)
            // Strings go through q, and a missing correlationId becomes the JSON literal null.
            // tagsJson is inserted unquoted, so it must already be valid JSON.
            config.streamHub.publish(
                """{"id":${q(it.id)},"sequence":${it.sequence},"wallTimeMs":${it.wallTimeMs},"monotonicNanos":${it.monoTimeNs},""" +
                    """"severity":${it.severity},"pluginId":${q(it.pluginId)},"type":${q(it.type)},"summary":${q(it.summary)},""" +
                    """"correlationId":${it.correlationId?.let(::q) ?: "null"},"tags":${it.tagsJson}}""",
            )
        }
    }

    /** Records one app event on the timeline. */
    fun record(pluginId: String, type: String, summary: String, severity: Int = 1, correlationId: String? = null, attachmentId: String? = null) {
        // The session id is read from runs.current when each event is recorded, not when this
        // function is defined.
        config.timeline.append(
            StoredEvent(
                id = UUID.randomUUID().toString(), wallTimeMs = System.currentTimeMillis(), monoTimeNs = System.nanoTime(),
                severity = severity, pluginId = pluginId, type = type, summary = summary,
                correlationId = correlationId, attachmentId = attachmentId, sessionId = runs.current.id,
            ),
        )
    }

    val server = DevConsoleServer(config)
    val dir = Files.createTempDirectory("devconsole-example").toFile()
    // On JVM exit, for example Ctrl+C, the hook stops the server and removes the temp directory.
    // The end of main also deletes the directory when the wait loop ends on its own.
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(); dir.deleteRecursively() })
    val filesDir = File(dir, "files").apply { mkdirs() }
    File(filesDir, "notes.txt").writeText("Shopping list\n- milk\n- bread\n")
    File(filesDir, "cache").mkdirs()
    File(filesDir, "cache/last.json").writeText("""{"lastSync":$now}""")
    val dbDir = File(dir, "databases").apply { mkdirs() }
    // The database file is created in the same directory that is later given to
    // SqliteDatabaseInspector. This needs a SQLite JDBC driver on the classpath.
    DriverManager.getConnection("jdbc:sqlite:${File(dbDir, "app.db").path}").use { connection ->
        connection.createStatement().use { it.execute("CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, email TEXT)") }
        // The INTEGER PRIMARY KEY column assigns the ids, so the two inserted rows get ids 1 and
        // 2.
        connection.prepareStatement("INSERT INTO users (name, email) VALUES (?, ?)").use { insert ->
            listOf("Ada" to "ada@example.com", "Linus" to "linus@example.com").forEach { (name, email) ->
                insert.setString(1, name)
                insert.setString(2, email)
                insert.executeUpdate()
            }
        }
    }
    val prefsDir = File(dir, "prefs").apply { mkdirs() }
    File(prefsDir, "settings.properties").writeText("theme=dark\nonboardingDone=true\nlastTab=home\n")

    // The cart count starts at 2 and is shared by the snapshot lambda and the setItems mutator,
    // which read and write it without a lock.
    val cartItems = AtomicInteger(2)
    val sockets = InMemorySocketStore()
    val pushes = InMemoryPushStore()
    config.apply {
        metadata = ServerMetadata(appDisplayName = "Example app", buildVariant = "debug")
        mocksEditable = true
        captureRulesEditable = true
        featureFlagsEditable = true
        stateMutationsEnabled = true
        preferencesEditable = true
        databaseEditable = true
        filesEditable = true
        composerEnabled = true
        // Only localhost is allowed as a composer host, which matches both saved requests aimed at
        // localhost port 9.
        composerAllowedHosts = setOf("localhost")
        composerCollections = InMemoryComposerCollectionStore(
            listOf(
                ComposerCollection("saved-1", "List users", ComposerRequest("GET", "http://localhost:9/api/users", mapOf("Authorization" to "Bearer example-token"))),
                ComposerCollection("saved-2", "Post a note", ComposerRequest("POST", "http://localhost:9/api/notes", mapOf("Content-Type" to "text/plain"), "Remember the milk", ComposerBodyType.TEXT)),
            ),
        )
        featureFlags = SessionFeatureFlags(
            listOf(
                FeatureFlag("newCheckout", "New checkout flow", FeatureFlagType.BOOLEAN, "false", "local", mutable = true),
                FeatureFlag("apiTimeoutMs", "API timeout", FeatureFlagType.NUMBER, "3000", "local", mutable = true),
                FeatureFlag("theme", "Theme", FeatureFlagType.STRING, "dark", "remote", mutable = false, listOf("dark", "light")),
            ),
        )
        // setItems trims the body and accepts only an integer of 0 or more. A body of " 5 " stores
        // 5 and returns Success with the new snapshot; "-1" or "abc" returns Rejected and leaves
        // the count as it was.
        stateRegistry.register(
            "cart",
            snapshot = { mapOf("items" to cartItems.get().toString(), "currency" to "EUR") },
            mutators = mapOf(
                "setItems" to { body ->
                    body.trim().toIntOrNull()?.takeIf { it >= 0 }
                        ?.let { cartItems.set(it); StateMutationResult.Success(mapOf("items" to it.toString(), "currency" to "EUR")) }
                        ?: StateMutationResult.Rejected("body must be a non-negative integer")
                },
            ),
        )
        remoteConfigSnapshots = { listOf(RemoteConfigSnapshot("remote", mapOf("welcomeText" to "Hello", "maxUploads" to "3"), now)) }
        socketStore = sockets
        pushStore = pushes
        // For every push the simulator reports to this callback, a push.received event is recorded
        // on the wrapped timeline.
        pushSimulator = RecordingPushSimulator(pushes) { record("push", "push.received", "Push from ${it.provider}") }
        fileInspector = DirectoryFileInspector(mapOf("files" to filesDir.toPath()))
        databaseInspector = SqliteDatabaseInspector(dbDir)
        preferencesInspector = PropertiesPreferencesInspector(prefsDir)
        evidenceStore = InMemoryEvidenceStore()
        retainedCaptures = retained
        // These providers read runs through lambdas, so sessions and attachments added later are
        // visible without reconfiguring.
        sessionsProvider = { runs.sessions() }
        sessionSnapshotProvider = { runs.current }
        attachmentReader = { runs.bytes(it) }
        attachmentMetadataReader = { runs.metadata(it) }
    }

    record("lifecycle", "app.start", "App started")
    // The attachment is stored before the event that points to it through attachmentId.
    runs.putAttachment("log-1", "startup log\nok\n".toByteArray(), RedactionApplicability.APPLIED)
    record("logs", "log.attached", "Startup log saved", attachmentId = "log-1")
    // The transaction spans 120 ms. Its correlation id corr-1 is also given to the http.response
    // event that follows, which ties the two together.
    config.networkTransactions.record(
        NetworkTransaction(
            "tx-1", runs.current.id, now, now + 120,
            NetworkCapture(
                CapturedRequest("GET", CapturedUrl("http://localhost:9/api/users?page=1"), mapOf("Accept" to "application/json"), BodyPreview.None, "corr-1"),
                CapturedResponse(200, mapOf("Content-Type" to "application/json"), BodyPreview.Text("""[{"id":1,"name":"Ada"}]""")),
                failure = null,
            ),
        ),
    )
    record("network", "http.response", "GET /api/users 200", correlationId = "corr-1")
    sockets.record(SocketEvent("ws-1", "ws://localhost:9/chat", "received", """{"msg":"hi"}""", now))
    record("socket", "ws.message", "Message on /chat", severity = 0)

    // The server is started only after the configuration is complete. Any result other than
    // Started is printed, and the process exits with status 1.
    val started = server.start()
    if (started !is ServerStartResult.Started) {
        println("Dev console did not start: $started")
        exitProcess(1)
    }
    println("Dev console: ${started.sessionCode.browserUrl}")
    println("Session code: ${started.sessionCode.code}")
    // This polls every 500 ms and returns once boundEndpoint gives null.
    while (config.boundEndpoint() != null) Thread.sleep(500)
    dir.deleteRecursively()
}

/** A JSON string literal. */
private fun q(value: String): String = buildString {
    append('"')
    value.forEach { c ->
        when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
    append('"')
}
