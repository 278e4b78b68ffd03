/*
 * Interface for components that take a LayoutContext through setProgramSettings.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.view.modularlayout.LayoutContext

interface ProgramSettingsAware2 {

    fun setProgramSettings(layoutContext: LayoutContext)

}
