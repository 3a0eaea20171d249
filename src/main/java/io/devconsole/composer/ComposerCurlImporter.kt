package io.devconsole.composer

import java.util.Base64
import java.util.Locale

/** Turns a curl command line into a composer request; it never sends anything. */
public object ComposerCurlImporter {
    private val IGNORED = setOf(
        "-s", "--silent", "-S", "--show-error", "-L", "--location", "-i", "--include", "-v", "--verbose",
        "-k", "--insecure", "--compressed", "-g", "--globoff",
    )
    private val DATA = setOf("-d", "--data", "--data-raw", "--data-binary", "--data-ascii")
    private val VALUED = DATA + setOf("-X", "--request", "-H", "--header", "--url", "-A", "--user-agent", "-b", "--cookie", "-e", "--referer", "-u", "--user")

    /** The request, or a failure for unbalanced quotes, an unknown option, or a missing or non-http(s) url. */
    public fun import(command: String): Result<ComposerRequest> = runCatching {
        val tokens = tokenize(command)
        require(tokens.firstOrNull() == "curl") { "not a curl command" }
        var method: String? = null
        var url: String? = null
        val headers = LinkedHashMap<String, String>()
        val data = mutableListOf<String>()
        fun header(name: String, value: String) {
            val key = headers.keys.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
            headers[key] = headers[key]?.let { "$it, $value" } ?: value
        }
        var i = 1
        while (i < tokens.size) {
            var option = tokens[i++]
            var value: String? = null
            if (option.startsWith("--") && '=' in option) {
                value = option.substringAfter('=')
                option = option.substringBefore('=')
            } else if (option.length > 2 && option[0] == '-' && option[1] != '-' && "-${option[1]}" in VALUED) {
                value = option.substring(2)
                option = option.substring(0, 2)
            }
            when {
                option in VALUED -> {
                    val arg = value ?: tokens.getOrNull(i++) ?: throw IllegalArgumentException("$option needs a value")
                    when (option) {
                        "-X", "--request" -> method = arg.uppercase(Locale.ROOT)
                        "--url" -> url = arg.also { require(url == null) { "more than one url" } }
                        "-A", "--user-agent" -> header("User-Agent", arg)
                        "-b", "--cookie" -> header("Cookie", arg)
                        "-e", "--referer" -> header("Referer", arg)
                        "-u", "--user" -> header("Authorization", "Basic " + Base64.getEncoder().encodeToString(arg.toByteArray()))
                        "-H", "--header" -> {
                            require(':' in arg) { "header without ':'" }
                            val name = arg.substringBefore(':').trim()
                            require(name.isNotEmpty()) { "empty header name" }
                            header(name, arg.substringAfter(':').trim())
                        }
                        else -> {
                            require(option == "--data-raw" || !arg.startsWith("@")) { "file bodies are not supported" }
                            data += arg
                        }
                    }
                }
                option == "-I" || option == "--head" -> method = "HEAD"
                option in IGNORED || option == "--" -> Unit
                option.length > 2 && option[0] == '-' && option[1] != '-' && option.drop(1).all { "-$it" in IGNORED } -> Unit
                option.startsWith("-") -> throw IllegalArgumentException("unsupported option $option")
                else -> url = option.also { require(url == null) { "more than one url" } }
            }
        }
        val target = requireHttpUrl(url ?: throw IllegalArgumentException("missing url"))
        val body = if (data.isEmpty()) null else data.joinToString("&")
        if (body != null && headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
            headers["Content-Type"] = "application/x-www-form-urlencoded"
        }
        ComposerRequest(
            method = method ?: if (body != null) "POST" else "GET",
            url = target,
            headers = headers,
            bodyText = body,
            bodyType = if (body != null) ComposerBodyType.TEXT else ComposerBodyType.NONE,
        )
    }

    /** Shell-like words: single and double quotes, backslash escapes and backslash-newline continuations. */
    private fun tokenize(command: String): List<String> {
        val tokens = mutableListOf<String>()
        val word = StringBuilder()
        var inWord = false
        var i = 0
        while (i < command.length) {
            val c = command[i++]
            when {
                c == '\\' && command.startsWith("\r\n", i) -> i += 2
                c == '\\' && i < command.length && command[i] == '\n' -> i++
                c == '\\' -> {
                    require(i < command.length) { "trailing backslash" }
                    word.append(command[i++]); inWord = true
                }
                c == '\'' -> {
                    val end = command.indexOf('\'', i)
                    require(end >= 0) { "unbalanced quote" }
                    word.append(command, i, end); i = end + 1; inWord = true
                }
                c == '"' -> {
                    inWord = true
                    while (true) {
                        require(i < command.length) { "unbalanced quote" }
                        val d = command[i++]
                        if (d == '"') break
                        if (d == '\\' && i < command.length && command[i] in "\"\\$`\n") {
                            if (command[i] != '\n') word.append(command[i])
                            i++
                        } else word.append(d)
                    }
                }
                c.isWhitespace() -> if (inWord) { tokens += word.toString(); word.clear(); inWord = false }
                else -> { word.append(c); inWord = true }
            }
        }
        if (inWord) tokens += word.toString()
        return tokens
    }
}
