package io.devconsole.server.ktor

import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.CommandAuditEvent
import io.devconsole.server.api.CommandAuditLog
import io.devconsole.server.api.CommandAuditResult

/**
 * Command audit log whose entries pass through the redaction engine before they are stored, so
 * values under sensitive parameter names never reach [delegate].
 */
internal class RedactingCommandAuditLog(
    private val delegate: CommandAuditLog,
    private val redaction: RedactionEngine,
) {
    fun record(event: CommandAuditEvent) {
        delegate.record(event.copy(parameters = redaction.redactFields(event.parameters)))
    }

    /** The stored entries, in record order. */
    fun events(): List<CommandAuditEvent> = delegate.events()
}

/** Audits a refused control command as REJECTED; a null log records nothing. */
internal fun recordControlFailure(
    commandAuditLog: RedactingCommandAuditLog?,
    sessionId: String,
    command: String,
    targetId: String,
) {
    auditControl(commandAuditLog, sessionId, command, targetId, CommandAuditResult.REJECTED, emptyMap())
}

/** Audits a completed control command as SUCCESS with its [metadata]; a null log records nothing. */
internal fun recordControlSuccess(
    commandAuditLog: RedactingCommandAuditLog?,
    sessionId: String,
    command: String,
    targetId: String,
    metadata: Map<String, String> = emptyMap(),
) {
    auditControl(commandAuditLog, sessionId, command, targetId, CommandAuditResult.SUCCESS, metadata)
}

@JvmName("recordControlFailureOn")
internal fun RedactingCommandAuditLog.recordControlFailure(sessionId: String, action: String, target: String) {
    recordControlFailure(this, sessionId, action, target)
}

@JvmName("recordControlSuccessOn")
internal fun RedactingCommandAuditLog.recordControlSuccess(
    sessionId: String,
    action: String,
    target: String,
    properties: Map<String, String> = emptyMap(),
) {
    recordControlSuccess(this, sessionId, action, target, properties)
}

private fun auditControl(
    log: RedactingCommandAuditLog?,
    sessionId: String,
    command: String,
    target: String,
    result: CommandAuditResult,
    parameters: Map<String, String>,
) {
    log?.record(
        CommandAuditEvent(
            timestampEpochMs = System.currentTimeMillis(),
            browserSessionId = sessionId,
            commandType = command,
            target = target,
            result = result,
            parameters = parameters,
        ),
    )
}
