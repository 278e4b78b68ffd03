package com.prilelia.desktop.view;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;

/**
 * Label whose text is refreshed from the given listener whenever the observed list changes.
 */
public class LabelWithListener<T> extends Label implements ListChangeListener<T> {

	private AccountCreationListener listener;

	public LabelWithListener(AccountCreationListener al) {
		super(al.getLabel());
		this.listener = al;
	}

	/**
	 * Every change, whatever its content, re-reads the text from the listener. The change itself
	 * is not inspected.
	 */
	@Override
	public void onChanged(javafx.collections.ListChangeListener.Change<? extends T> c) {
		setText(listener.getLabel());
	}
}
