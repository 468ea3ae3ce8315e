/*
 * InfoTask's default fail calls onError with the exception's message.
 */
package com.dalrinor.tompi;

/**
 * Receives the outcome of an InfoTask: the result, or an error message (which may be null).
 */
public interface InfoTaskListener {
    void onResult(ItemResult result);

    void onError(String message);
}
