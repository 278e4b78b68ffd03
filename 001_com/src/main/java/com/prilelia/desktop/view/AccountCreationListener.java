package com.prilelia.desktop.view;

/**
 * Source of the text shown by a {@link LabelWithListener}.
 */
public interface AccountCreationListener {

	String getLabel();
}
