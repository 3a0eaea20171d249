// Stands in for the host app's database access: SQLite files opened through JDBC.
package io.devconsole.stubs

import io.devconsole.server.api.DatabaseExecResult
import io.devconsole.server.api.DatabaseInspector
import io.devconsole.server.api.DatabaseQueryResult
import io.devconsole.server.api.DatabaseTableListing
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteErrorCode
import org.sqlite.SQLiteException
import java.io.File
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException

/** [DatabaseInspector] over the `*.db` files of [directory], named without the extension. */
public class SqliteDatabaseInspector(
    private val directory: File,
    private val maxRows: Int = 200,
) : DatabaseInspector {
    override fun databases(): List<String> =
        directory.listFiles { f -> f.isFile && f.extension == "db" }.orEmpty().map { it.nameWithoutExtension }.sorted()

    override fun tables(database: String): DatabaseTableListing? {
        if (database !in databases()) return null
        return open(database, readOnly = true).use { DatabaseTableListing(database, tableNames(it)) }
    }

    override fun query(database: String, table: String): DatabaseQueryResult? {
        if (database !in databases()) return null
        return open(database, readOnly = true).use { connection ->
            if (table !in tableNames(connection)) return null
            connection.prepareStatement("SELECT * FROM \"${table.replace("\"", "\"\"")}\" LIMIT ?").use { statement ->
                statement.setInt(1, maxRows)
                statement.executeQuery().use { read(it) }
            }
        }
    }

    /** Without [allowWrites] the file is opened read-only, so any write fails as SQLITE_READONLY. */
    override fun execute(database: String, sql: String, allowWrites: Boolean): DatabaseExecResult {
        if (database !in databases()) return DatabaseExecResult.Failed("Unknown database")
        return try {
            open(database, readOnly = !allowWrites).use { connection ->
                connection.prepareStatement(sql).use { statement ->
                    statement.maxRows = maxRows
                    if (statement.execute()) {
                        DatabaseExecResult.Query(statement.resultSet.use { read(it) })
                    } else {
                        DatabaseExecResult.Write(statement.updateCount.coerceAtLeast(0))
                    }
                }
            }
        } catch (failure: SQLException) {
            val readOnly = (failure as? SQLiteException)?.resultCode?.let { it.code and 0xff == SQLiteErrorCode.SQLITE_READONLY.code }
            if (readOnly == true) DatabaseExecResult.WriteBlocked else DatabaseExecResult.Failed(failure.message ?: "SQL failed")
        }
    }

    private fun open(database: String, readOnly: Boolean): Connection =
        SQLiteConfig().apply { setReadOnly(readOnly) }.createConnection("jdbc:sqlite:${File(directory, "$database.db").path}")

    private fun tableNames(connection: Connection): List<String> =
        connection.prepareStatement("SELECT name FROM sqlite_master WHERE type = ? AND substr(name, 1, 7) <> ? ORDER BY name").use { statement ->
            statement.setString(1, "table")
            statement.setString(2, "sqlite_")
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(rows.getString(1)) } }
        }

    private fun read(rows: ResultSet): DatabaseQueryResult {
        val count = rows.metaData.columnCount
        val columns = (1..count).map { rows.metaData.getColumnLabel(it) }
        val data = buildList { while (size < maxRows && rows.next()) add((1..count).map { rows.getString(it) }) }
        return DatabaseQueryResult(columns, data)
    }
}
