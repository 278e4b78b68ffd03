/*
 * Callback that receives a user name, password, server URL, an index and a basic-auth flag.
 */
package com.prilelia.desktop.controller;

public interface AccountEntryCallback {
    void submit(String userName, String password, String serverUrl, int index, boolean isBasicAuth);
}
