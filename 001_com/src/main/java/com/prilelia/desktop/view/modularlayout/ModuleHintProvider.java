package com.prilelia.desktop.view.modularlayout;

/**
 * A module that shows a hint below its name while the layout is edited.
 */
public interface ModuleHintProvider {
    String getHint(LayoutContext layoutContext);
}
