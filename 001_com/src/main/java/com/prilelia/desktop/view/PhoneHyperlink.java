package com.prilelia.desktop.view;

import com.prilelia.desktop.network.PhoneDialer;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.control.Hyperlink;

/**
 * Displays a hyperlink, that dials a phone number.
 */
public class PhoneHyperlink extends Hyperlink {

    /**
     * Constructor.
     * @param number The number.
     * @param context The layout context.
     */
    public PhoneHyperlink(final String number, final LayoutContext context) {
        super(number);

        // The displayed text is also the number that is dialed, through the shared PhoneDialer
        // with this view's layout context.
        setOnAction(event -> PhoneDialer.INSTANCE.dial(number, context));
    }
}
