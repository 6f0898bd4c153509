/*
 * Wraps the single 'data' value of a game API answer. data is null when the answer had no usable
 * data object.
 */
package com.fenvalor;

import androidx.annotation.Nullable;

/** The game API's answer envelope: {"data": ...}. */
public final class GamificationResponse<T> {
    @Nullable
    private final T data;

    public GamificationResponse(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
