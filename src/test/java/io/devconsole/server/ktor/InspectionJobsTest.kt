/*
 * Tests the database, file and preferences inspector routes against real files in a JUnit
 * temporary directory. databases() writes a SQLite file app.db holding two users and mounts a
 * SqliteDatabaseInspector on the directory. files() lays out a "docs" root with a secret.txt just
 * outside it and mounts a DirectoryFileInspector. Each test compares exact JSON answers and, for
 * edits, reads the disk afterwards to confirm what changed or stayed. The editable switches on the
 * config decide whether the write routes run or refuse.
 */
package io.devconsole.server.ktor

import io.devconsole.stubs.DirectoryFileInspector
import io.devconsole.stubs.PropertiesPreferencesInspector
import io.devconsole.stubs.SqliteDatabaseInspector
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class InspectionJobsTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so every test builds its database
     * and files from nothing.
     */
    @TempDir
    lateinit var dir: Path

    private fun databases(editable: Boolean) = DevConsoleModuleConfig().apply {
        // The connection and statement are closed before the inspector is created, so the
        // inspector opens a file whose rows are already written.
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("app.db")}").use { connection ->
            connection.createStatement().use {
                it.execute("CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT)")
                // INTEGER PRIMARY KEY assigns ids 1 and 2 in insert order. queryTableRows expects
                // them back as the strings "1" and "2".
                it.execute("INSERT INTO users (name) VALUES ('Ada'), ('Linus')")
            }
        }
        // The inspector is given the whole directory. listDatabases expects app.db to show up
        // under the name "app".
        databaseInspector = SqliteDatabaseInspector(dir.toFile())
        databaseEditable = editable
    }

    /** Root "docs" holds notes.txt and sub/; secret.txt lies next to the root, outside it. */
    private fun files() = DevConsoleModuleConfig().apply {
        val docs = dir.resolve("docs").createDirectories()
        docs.resolve("notes.txt").writeText("hello")
        docs.resolve("sub").createDirectories()
        dir.resolve("secret.txt").writeText("secret")
        // Only "docs" is a root. Because secret.txt sits one level above it, the path
        // ../secret.txt resolves outside the root.
        fileInspector = DirectoryFileInspector(mapOf("docs" to docs))
        filesEditable = true
    }

    private fun doc(path: String) = dir.resolve("docs").resolve(path)

    @Test
    fun removePreferenceEntry() = console(
        DevConsoleModuleConfig().apply { preferencesEditable = true; preferencesInspector = PropertiesPreferencesInspector(dir.toFile()) },
    ) {
        // The file is written after the module is mounted but before the request. The route
        // segment "settings" names settings.properties.
        val file = dir.resolve("settings.properties").apply { writeText("theme=dark\nlastTab=home\n") }
        val s = signIn()
        call(HttpMethod.Delete, "/api/preferences/settings?key=theme", s).assertAnswer(200)
        // The file is loaded back from disk as Properties: only lastTab remains after theme is
        // removed.
        assertEquals(mapOf<Any, Any>("lastTab" to "home"), Properties().apply { Files.newBufferedReader(file).use { load(it) } }.toMap())
        // Removing a key that is already gone answers 404 rather than succeeding silently.
        call(HttpMethod.Delete, "/api/preferences/settings?key=theme", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun listDatabases() = console(databases(editable = false)) {
        assertEquals("""{"editable":false,"data":["app"]}""", get("/api/databases", signIn()).bodyAsText())
    }

    @Test
    fun listTables() = console(databases(editable = false)) {
        val s = signIn()
        assertEquals("""{"database":"app","tables":["users"]}""", get("/api/databases/app", s).bodyAsText())
        get("/api/databases/other", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun queryTableRows() = console(databases(editable = false)) {
        assertEquals(
            """{"columns":["id","name"],"rows":[["1","Ada"],["2","Linus"]]}""",
            get("/api/databases/app/users", signIn()).bodyAsText(),
        )
    }

    @Test
    fun executeSql() = console(databases(editable = true)) {
        val s = signIn()
        val sql = "/api/databases/app/sql"
        // A write answers with kind WRITE and the affected row count. The query that follows sees
        // the updated name, so the write is applied before the next request.
        assertEquals(
            """{"kind":"WRITE","affectedRows":1}""",
            call(HttpMethod.Post, sql, s, form = mapOf("sql" to "UPDATE users SET name = 'Grace' WHERE id = 1")).bodyAsText(),
        )
        assertEquals(
            """{"kind":"QUERY","columns":["name"],"rows":[["Grace"]]}""",
            call(HttpMethod.Post, sql, s, form = mapOf("sql" to "SELECT name FROM users WHERE id = 1")).bodyAsText(),
        )
    }

    @Test
    fun sqlRefusedWhenDatabaseNotEditable() = console(databases(editable = false)) {
        val s = signIn()
        // With databaseEditable false, SQL is refused with 403 before it runs. The table read
        // afterwards still holds both original rows.
        call(HttpMethod.Post, "/api/databases/app/sql", s, form = mapOf("sql" to "DELETE FROM users")).assertAnswer(403, "DATABASE_DISABLED")
        assertEquals(
            """{"columns":["id","name"],"rows":[["1","Ada"],["2","Linus"]]}""",
            get("/api/databases/app/users", s).bodyAsText(),
        )
    }

    @Test
    fun listFileRoots() = console(files()) {
        assertEquals("""{"editable":true,"data":["docs"]}""", get("/api/files", signIn()).bodyAsText())
    }

    @Test
    fun listDirectory() = console(files()) {
        val s = signIn()
        // An empty path means the root itself. sizeBytes is 5 for "hello", and the directory
        // reports 0.
        assertEquals(
            """{"root":"docs","path":"","entries":[{"name":"notes.txt","directory":false,"sizeBytes":5},""" +
                """{"name":"sub","directory":true,"sizeBytes":0}]}""",
            get("/api/files/docs?path=", s).bodyAsText(),
        )
        get("/api/files/docs?path=missing", s).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun previewFile() = console(files()) {
        assertEquals("""{"kind":"TEXT","content":"hello"}""", get("/api/files/docs/preview?path=notes.txt", signIn()).bodyAsText())
    }

    @Test
    fun createFile() = console(files()) {
        val s = signIn()
        call(HttpMethod.Post, "/api/files/docs", s, form = mapOf("path" to "sub/new.txt", "content" to "x")).assertAnswer(200)
        assertEquals("x", doc("sub/new.txt").readText())
        // Create refuses a path that already exists with 409 and leaves the old content "hello" in
        // place.
        call(HttpMethod.Post, "/api/files/docs", s, form = mapOf("path" to "notes.txt", "content" to "y")).assertAnswer(409, "CONFLICT")
        assertEquals("hello", doc("notes.txt").readText())
    }

    @Test
    fun replaceFile() = console(files()) {
        val s = signIn()
        call(HttpMethod.Put, "/api/files/docs", s, form = mapOf("path" to "notes.txt", "content" to "bye")).assertAnswer(200)
        assertEquals("bye", doc("notes.txt").readText())
        // Replace only overwrites existing files; a missing path answers 404 instead of creating
        // the file.
        call(HttpMethod.Put, "/api/files/docs", s, form = mapOf("path" to "gone.txt", "content" to "z")).assertAnswer(404, "NOT_FOUND")
    }

    @Test
    fun renameFile() = console(files()) {
        val s = signIn()
        // Rename takes paths relative to the root and can move a file into a subdirectory. The
        // source no longer exists afterwards.
        call(HttpMethod.Post, "/api/files/docs/rename", s, form = mapOf("path" to "notes.txt", "newPath" to "sub/moved.txt")).assertAnswer(200)
        assertEquals("hello", doc("sub/moved.txt").readText())
        assertFalse(doc("notes.txt").exists())
    }

    @Test
    fun deleteFile() = console(files()) {
        val s = signIn()
        call(HttpMethod.Delete, "/api/files/docs?path=notes.txt", s).assertAnswer(200)
        assertFalse(doc("notes.txt").exists())
        // A second delete of the same path answers 404.
        call(HttpMethod.Delete, "/api/files/docs?path=notes.txt", s).assertAnswer(404, "NOT_FOUND")
    }

    /** A path leaving the root reads, writes and deletes nothing outside it. */
    @Test
    fun pathEscapingRootRefused() = console(files()) {
        val s = signIn()
        // Each route refuses a path outside the root in its own way: create answers 409 CONFLICT,
        // preview answers 200 with an UNAVAILABLE body, and replace and delete answer 404.
        // Afterwards escape.txt does not exist and secret.txt is unchanged.
        call(HttpMethod.Post, "/api/files/docs", s, form = mapOf("path" to "../escape.txt", "content" to "x")).assertAnswer(409, "CONFLICT")
        assertFalse(dir.resolve("escape.txt").exists())
        assertEquals(
            """{"kind":"UNAVAILABLE","reason":"Path is outside the root"}""",
            get("/api/files/docs/preview?path=../secret.txt", s).bodyAsText(),
        )
        call(HttpMethod.Put, "/api/files/docs", s, form = mapOf("path" to "../secret.txt", "content" to "x")).assertAnswer(404, "NOT_FOUND")
        call(HttpMethod.Delete, "/api/files/docs?path=../secret.txt", s).assertAnswer(404, "NOT_FOUND")
        assertEquals("secret", dir.resolve("secret.txt").readText())
    }
}
