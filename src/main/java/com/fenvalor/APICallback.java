/*
 * Receives the outcome of an asynchronous call: onResponse with the result, or onFailure with the
 * error that stopped it.
 */
package com.fenvalor;

public interface APICallback<T> {
    void onResponse(T response);

    void onFailure(Throwable t);
}
