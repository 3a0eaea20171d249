package io.devconsole.server.ktor

import io.devconsole.api.CaptureRuleEngine
import io.devconsole.api.ScreenshotResult
import io.devconsole.composer.ComposerCollectionStore
import io.devconsole.composer.ComposerExecutor
import io.devconsole.composer.InMemoryComposerCollectionStore
import io.devconsole.composer.UrlConnectionComposerTransport
import io.devconsole.mocks.MockEngine
import io.devconsole.network.InMemoryNetworkTransactionStore
import io.devconsole.network.NetworkCursorCodec
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.push.InMemoryPushStore
import io.devconsole.push.PushSimulator
import io.devconsole.push.PushStore
import io.devconsole.remoteconfig.RemoteConfigSnapshot
import io.devconsole.security.RedactionPolicy
import io.devconsole.server.api.CommandAuditLog
import io.devconsole.server.api.DatabaseInspector
import io.devconsole.server.api.Endpoint
import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.InMemoryCommandAuditLog
import io.devconsole.server.api.PreferencesInspector
import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.socket.InMemorySocketStore
import io.devconsole.socket.SocketStore
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.state.StateRegistry
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredSession
import io.devconsole.timeline.CursorCodec
import io.devconsole.timeline.InMemoryTimeline
import io.devconsole.timeline.InMemoryTimelineAnnotations
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelineAnnotations
import java.io.File
import java.security.SecureRandom

/** Mutable configuration surface for the dev console server module. */
public class DevConsoleModuleConfig {
    /**
     * Only loopback host names are allowed by default.
     */
    public var allowedHosts: Set<String> = setOf("localhost", "127.0.0.1")
    public var streamHub: EventStreamHub = EventStreamHub()
    /**
     * The cursor key is 16 bytes from SecureRandom, drawn fresh whenever a config is constructed
     * and never stored here, so each instance gets its own key.
     */
    public var timeline: Timeline = InMemoryTimeline(
        initial = emptyList(),
        cursorCodec = CursorCodec(ByteArray(16).also { SecureRandom().nextBytes(it) }),
    )
    public var annotations: TimelineAnnotations = InMemoryTimelineAnnotations()
    /**
     * This store gets its own random key, separate from the timeline's, so the two cursor codecs
     * never share key material.
     */
    public var networkTransactions: NetworkTransactionStore = InMemoryNetworkTransactionStore(
        cursorCodec = NetworkCursorCodec(ByteArray(16).also { SecureRandom().nextBytes(it) }),
    )
    public var socketStore: SocketStore = InMemorySocketStore()
    public var mockEngine: MockEngine = MockEngine(emptyList())
    /**
     * Every editable or mutation flag defaults to false, so the matching feature starts read-only
     * until a host turns it on.
     */
    public var mocksEditable: Boolean = false
    public var captureRules: CaptureRuleEngine = CaptureRuleEngine()
    public var captureRulesEditable: Boolean = false
    public var featureFlags: SessionFeatureFlags = SessionFeatureFlags(emptyList())
    public var featureFlagsEditable: Boolean = false
    public var stateRegistry: StateRegistry = StateRegistry()
    public var stateMutationsEnabled: Boolean = false
    /**
     * Providers are functions, so each call can return current values rather than a copy taken at
     * configuration time.
     */
    public var remoteConfigSnapshots: () -> List<RemoteConfigSnapshot> = { emptyList() }
    /**
     * Null means no inspector was supplied.
     */
    public var preferencesInspector: PreferencesInspector? = null
    public var preferencesEditable: Boolean = false
    public var databaseInspector: DatabaseInspector? = null
    public var databaseEditable: Boolean = false
    public var fileInspector: FileInspector? = null
    public var filesEditable: Boolean = false
    public var composerExecutor: ComposerExecutor = ComposerExecutor(UrlConnectionComposerTransport())
    public var composerCollections: ComposerCollectionStore =
        InMemoryComposerCollectionStore()
    public var pushStore: PushStore =
        InMemoryPushStore()
    public var pushSimulator: PushSimulator? = null
    public var commandAuditLog: CommandAuditLog = InMemoryCommandAuditLog()
    public var metadata: ServerMetadata = ServerMetadata()
    public var sdkHealth: () -> SdkHealthSnapshot = { SdkHealthSnapshot() }
    public var boundEndpoint: () -> Endpoint? = { null }
    public var redactionPolicy: RedactionPolicy = RedactionPolicy.default()
    /**
     * The default path is a subdirectory of the JVM temp directory named by the java.io.tmpdir
     * property.
     */
    public var exportDirectory: File = File(System.getProperty("java.io.tmpdir"), "devconsole-exports")
    public var attachmentReader: suspend (String) -> ByteArray? = { null }
    public var attachmentMetadataReader: suspend (String) -> StoredAttachment? = { null }
    public var retainedCaptures: RetainedCaptureQuery? = null
    public var evidenceStore: EvidenceStore? = null
    /**
     * Without a provider, the session id is always the fixed string "current".
     */
    public var currentSessionId: () -> String = { "current" }
    public var sessionSnapshotProvider: suspend () -> StoredSession? = { null }
    public var sessionsProvider: suspend () -> List<StoredSession> = { emptyList() }
    public var screenshotCapture: suspend () -> ScreenshotResult = { ScreenshotResult.DisabledForBuild }
    /**
     * The composer starts disabled, with an empty host allowlist.
     */
    public var composerEnabled: Boolean = false
    public var composerAllowedHosts: Set<String> = emptySet()
}
