/*
 * Stand-in for Google Play services' Task (sign-in services are not rebuilt): an already finished
 * task holding a result or a failure; listeners run at once.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.function.Consumer;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(Exception failure) {
        return new Task<>(null, failure);
    }

    public Task<T> addOnSuccessListener(Activity activity, Consumer<? super T> listener) {
        if (failure == null) listener.accept(result);
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, Consumer<Exception> listener) {
        if (failure != null) listener.accept(failure);
        return this;
    }

    /**
     * Rethrows the failure when it is of the given type.
     */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(failure)) throw type.cast(failure);
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }
}
