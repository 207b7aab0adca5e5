// Stand-in for Firebase Auth's Google provider (no registry serves Firebase Auth).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /** Only the ID token is exchanged; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
