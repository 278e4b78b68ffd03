package com.prilelia.desktop.view.fxml

/**
 * Interface implemented by [ToolbarAdaptive] items, which can render themselves in a
 * compact form. The [ToolbarAdaptive] container sets this property on its items one
 * by one as the available width changes.
 */
interface NarrowModeAware {

    /**
     * true, if the element should show its compact form.
     */
    var narrowMode: Boolean

}
