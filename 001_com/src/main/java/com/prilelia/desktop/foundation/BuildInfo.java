/*
 * Reads the integer "build" entry from the classpath resource /settings.ini, falling back to 1
 * when it cannot be read.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.util.Properties;

public class BuildInfo {
    public static int getBuildNumber() {
        try {
            Properties properties = new Properties();
            properties.load(BuildInfo.class.getResourceAsStream("/settings.ini"));
            // A missing "build" key gives null, which parseInt rejects with NumberFormatException,
            // so that case also yields 1.
            return Integer.parseInt(properties.getProperty("build"));
        }catch (NumberFormatException nfe) {
            return 1;
        }catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return 1;
    }

}
