package io.devconsole.server.ktor

import io.devconsole.server.api.DatabaseInspector

/**
 * Runs [sql] against the registered database [database], passing [databaseEditable] through
 * to the inspector.
 */
internal suspend fun databaseExecFetch(
    inspector: DatabaseInspector,
    database: String,
    sql: String,
    databaseEditable: Boolean,
) = inspector.execute(database, sql, databaseEditable)
