package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeObserver;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * "Show splash screen" changed: the splash screen is shown at start unless the file "nosplash" is in the data
 * directory (it is read before the settings are), so the file is removed or created.
 */
final class SplashScreenListener implements ChangeObserver {
    private final SettingsListViewDisplayAndUseGeneral view;

    SplashScreenListener(SettingsListViewDisplayAndUseGeneral view) {
        this.view = view;
    }

    @Override
    public void changed() {
        File noSplash = new File(Utils.getDataDirectory(), "nosplash");
        try {
            if (PropertyUtils.getBooleanPropertyOrDefault("splashscreen", true)) {
                Files.deleteIfExists(noSplash.toPath());
            } else {
                noSplash.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
