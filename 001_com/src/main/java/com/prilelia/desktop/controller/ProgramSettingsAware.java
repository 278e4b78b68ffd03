/*
 * Implemented by components that are handed the LayoutContext at setup.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

/**
 * Receives the program settings.
 */
public interface ProgramSettingsAware {
    void setProgramSettings(LayoutContext settings);
}
