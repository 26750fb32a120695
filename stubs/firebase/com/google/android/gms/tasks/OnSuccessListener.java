// Stand-in for Play services tasks (com.google.android.gms.tasks), which this machine cannot have.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
