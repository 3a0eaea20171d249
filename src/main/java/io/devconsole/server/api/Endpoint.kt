package io.devconsole.server.api

/** How the server binds: loopback only, or a local-network interface. */
public enum class BindingMode { LOOPBACK, LOCAL_NETWORK }

/** The address the server actually bound. */
public data class Endpoint(val host: String, val port: Int, val bindingMode: BindingMode)
