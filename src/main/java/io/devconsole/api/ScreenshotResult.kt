package io.devconsole.api

/** Outcome of a screenshot request. */
public sealed interface ScreenshotResult {
    /** Screenshots are not available in this build. */
    public data object DisabledForBuild : ScreenshotResult
}
