package io.devconsole.server.api

/** Host-supplied, blocking access to the app's databases. */
public interface DatabaseInspector {
    public fun databases(): List<String>

    /** Null for an unknown database. */
    public fun tables(database: String): DatabaseTableListing?

    /** One page of a table; null for an unknown database or table. */
    public fun query(database: String, table: String): DatabaseQueryResult?

    /** Runs one statement; a write gives [DatabaseExecResult.WriteBlocked] unless [allowWrites]. */
    public fun execute(database: String, sql: String, allowWrites: Boolean): DatabaseExecResult
}

/** The tables of one database. */
public data class DatabaseTableListing(val database: String, val tables: List<String>)

/** A table page or result set; null cells are SQL NULL. */
public data class DatabaseQueryResult(val columns: List<String>, val rows: List<List<String?>>)

/** Outcome of [DatabaseInspector.execute]. */
public sealed interface DatabaseExecResult {
    public data class Query(val result: DatabaseQueryResult) : DatabaseExecResult

    public data class Write(val affectedRows: Int) : DatabaseExecResult

    public data object WriteBlocked : DatabaseExecResult

    public data class Failed(val message: String) : DatabaseExecResult
}
