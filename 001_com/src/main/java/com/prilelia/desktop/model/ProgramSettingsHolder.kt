package com.prilelia.desktop.model

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.view.modularlayout.LayoutContext

class ProgramSettingsHolder: ProgramSettingsAware2 {

    private var settings: LayoutContext? = null;

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.settings = programSettings;
    }

    fun getProgramSettings(): LayoutContext {
        return settings!!;
    }

}
