package com.dalrinor.tompi;

/**
 * Marks the service that keeps the audio cache; its clients hold it under this type.
 */
public interface AudioCacheCallbacks {
}
