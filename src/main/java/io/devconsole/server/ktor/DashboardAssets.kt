package io.devconsole.server.ktor

import java.util.concurrent.ConcurrentHashMap

/** The bundled dashboard files, read once from the classpath folder devconsole/dashboard; a missing one fails loudly. */
internal object DashboardAssets {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    fun index(): String = text("index.html")

    fun js(): String = text("dashboard.js")

    fun css(): String = text("dashboard.css")

    fun favicon(): ByteArray = bytes("favicon.webp")

    private fun text(name: String): String = bytes(name).toString(Charsets.UTF_8)

    private fun bytes(name: String): ByteArray = cache.getOrPut(name) {
        DashboardAssets::class.java.getResourceAsStream("/devconsole/dashboard/$name")?.use { it.readBytes() }
            ?: error("Missing dashboard resource: $name")
    }
}
