/*
 * Callback that receives the name-value pairs parsed from a redirect URL.
 */
package com.prilelia.desktop.controller;

import java.util.List;

import org.apache.http.NameValuePair;

public interface AuthResultHandler {
    void parseResult(List<NameValuePair> result);
}
