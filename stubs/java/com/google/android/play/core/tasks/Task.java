// Stand-in for Play Core in-app updates (not served here): no update is ever available.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls back at once, before returning, while Play Core calls back later, on the main
        // thread.
        listener.onSuccess(result);
        return this;
    }
}
