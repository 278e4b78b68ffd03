/*
 * Callback that connects a store; the flag asks it to skip certificate checks.
 */
package com.prilelia.desktop.network.imap;

import java.security.GeneralSecurityException;

import javax.mail.MessagingException;

public interface StoreConnector {
    void storeConnect(boolean ignoreCertErrors) throws MessagingException, GeneralSecurityException;
}
