// Stand-in for Play services tasks (com.google.android.gms.tasks), which this machine cannot have.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
