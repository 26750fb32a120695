// Stand-in for Play services tasks (com.google.android.gms.tasks), which this machine cannot have.
package com.google.android.gms.tasks;

/** A task that has already succeeded: success listeners are called right away. */
public class Task<TResult> {

    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** The stand-in's tasks never fail, so the listener is never called. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
