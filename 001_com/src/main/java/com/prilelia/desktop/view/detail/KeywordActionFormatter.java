/*
 * Kotlin two-argument callback that adds one label row to the detail view for each keyword and
 * action pair. The row shows the keyword name and the localized action name.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;

import javafx.scene.control.Label;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Formats the keyword actions of the event.
 *
 */
final class KeywordActionFormatter
		implements Function2<Keyword, KeywordAction, Unit> {

	private DetailView view;

	KeywordActionFormatter(DetailView view) {
		this.view = view;
	}

	@Override
	public final Unit invoke(Keyword k, KeywordAction a) {
		// The action's integer type is used as an index into the action type values, and that
		// value's label id is looked up in the bundle.
		view.paneRows
				.addNode(new Label(view.bundle.getString("keyword") + ": "
						+ k.getName() + " " + view.bundle.getString("action")
						+ ": " + view.bundle
								.getString(KeywordAction.KEYWORD_ACTION_TYPE
										.values()[a.getType()].getLabelId())));
		// The Kotlin function type requires a Unit result.
		return Unit.INSTANCE;	
	}

}
