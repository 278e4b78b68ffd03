/*
 * Callback that is given a java.util.Properties object to update.
 */
package com.prilelia.desktop.foundation;

import java.util.Properties;

public interface PropertiesUpdater {
    void updateProperties(Properties properties);
}
