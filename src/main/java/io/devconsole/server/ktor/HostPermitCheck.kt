package io.devconsole.server.ktor

/**
 * Verdict on whether a host is permitted.
 */
public fun interface HostPermitCheck {
    public fun permits(host: String): Boolean
}

/** Checks a host against the hosts permitted for revocation rechecks. */
public object PolicyHostPermitCheck : HostPermitCheck {
    /**
     * Matching is delegated to permitsHostOf on the revocation recheck host list.
     */
    override fun permits(host: String): Boolean = revocationRecheckPermittedHosts().permitsHostOf(host)
}
