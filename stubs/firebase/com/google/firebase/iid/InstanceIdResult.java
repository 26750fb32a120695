// Stand-in for Firebase (com.google.firebase), which this machine cannot have.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult is an interface.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
