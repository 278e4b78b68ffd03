package com.prilelia.desktop.model

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.view.modularlayout.LayoutContext

class ProgramSettingsHolder: ProgramSettingsAware2 {

    private var settings: LayoutContext? = null;

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.settings = programSettings;
    }

    /**
     * Throws NullPointerException if read before setProgramSettings.
     */
    fun getProgramSettings(): LayoutContext {
        return settings!!;
    }

    // used by the controllers (settings, login, setup): the settings read and set as a property
    var programSettings: LayoutContext
        /**
         * JvmName gives Java callers programSettings() and programSettings(value) besides the
         * get/set methods.
         */
        @JvmName("programSettings") get() = getProgramSettings()
        @JvmName("programSettings") set(value) = setProgramSettings(value)

}
