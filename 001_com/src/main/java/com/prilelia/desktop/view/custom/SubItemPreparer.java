package com.prilelia.desktop.view.custom;

/**
 * Sub item builder.
 */
public interface SubItemPreparer {

    // fills the given builder with the sub items
    void prepareSubItem(OptionPanelBuilder optionsItemBuilder);
}
