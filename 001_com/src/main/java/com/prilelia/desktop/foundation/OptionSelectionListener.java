package com.prilelia.desktop.foundation;

/**
 * Provides information about a selected option
 */
public interface OptionSelectionListener {
    /**
     * Called with the chosen option; the caller defines what the values mean.
     */
    void optionSelected(int option);
}
