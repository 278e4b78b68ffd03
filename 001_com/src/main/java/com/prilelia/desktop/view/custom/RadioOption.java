package com.prilelia.desktop.view.custom;

/**
 * Radio item.
 */
public final class RadioOption {
    // label of the radio button
    public String label;

    // sub item
    public SubItemPreparer subItem;

    /**
     * Constructor.
     * @param label label of the radio button
     * @param subItem sub item builder
     */
    public RadioOption(String label, SubItemPreparer subItem) {
        // addRadioGroup calls subItem without a null check, so it must not be null.
        this.label = label;
        this.subItem = subItem;
    }
}
