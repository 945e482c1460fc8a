package com.mitevik.lui.recipients.model;

/**
 * The result of reloading and verifying an external resource.
 */
public enum ExternalResourceVerificationResult {
    /**
     * The external resource is unchanged; no action was taken.
     */
    OK_UNCHANGED,
    /**
     * The external resource has been refreshed.
     */
    OK_CHANGED,
    /**
     * The external resource is stale; the complete holder must be reset.
     */
    FULL_RESET_REQUIRED
}
