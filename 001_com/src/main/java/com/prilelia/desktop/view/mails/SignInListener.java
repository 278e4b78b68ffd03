/*
 * Single callback run when a sign-in is requested.
 */
package com.prilelia.desktop.view.mails;

public interface SignInListener {
    void onSignIn();
}
