// Stand-in for Firebase (com.google.firebase), which this machine cannot have.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance = null;

    private FirebaseApp() {
    }

    /**
     * Ignores context, which Firebase reads options from.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }

    /** Throws IllegalStateException before initializeApp, as Firebase does. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }
}
