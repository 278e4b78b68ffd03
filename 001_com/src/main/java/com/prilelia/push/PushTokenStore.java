/*
 * Keeps the push client ID through PropertyUtils under one fixed property key shared by save and
 * load.
 */
package com.prilelia.push;

import com.prilelia.desktop.persistency.PropertyUtils;

final class PushTokenStore implements PushTokenStorage {

    @Override
    public final void saveToken(String token) {
        PropertyUtils.setProperty("syncquicksyncpushtoken", token);
    }

    @Override
    public final String loadToken() {
        return PropertyUtils.getProperty("syncquicksyncpushtoken");
    }
}
