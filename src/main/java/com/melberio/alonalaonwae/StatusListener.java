package com.melberio.alonalaonwae;

/**
 * Marks the service that keeps the audio cache.
 */
public interface StatusListener {
}
