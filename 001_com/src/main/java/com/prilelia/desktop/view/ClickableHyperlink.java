/*
 * Hyperlink that, when activated, starts an email for mailto: targets and otherwise opens the URL
 * through Browser.openURL. The one-argument constructor uses the link text as the URL as well.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.IOException;

import javafx.scene.control.Hyperlink;

public class ClickableHyperlink extends Hyperlink {

	private LayoutContext actionContext;

	public ClickableHyperlink(String text, LayoutContext actionContext) {
		super(text);
		this.actionContext = actionContext;
		setOnAction(event -> openLink(text, text));
	}


	public ClickableHyperlink(String text, String url, LayoutContext actionContext) {
		super(text);
		this.actionContext = actionContext;
		setOnAction(event -> openLink(text, url));
	}

	private void openLink(String text, String url)  {
		try {
			if (url.startsWith("mailto:")) {
				// substring(7) drops the seven characters of "mailto:", leaving only the address
				// part for the email.
				Browser.createEmail(url.substring(7), actionContext);
			} else {
				Browser.openURL(text, url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
