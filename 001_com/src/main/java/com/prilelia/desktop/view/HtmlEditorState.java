package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.CachedWeblinkImage;

import java.util.List;

/**
 * Receives the icon the user selected in an {@link IconsView}.
 */
public interface HtmlEditorState {

	/**
	 * @param selected 	the clicked image view
	 * @param image 	the cached icon, or null for "no icon"
	 * @param all 		all image views of the icons view
	 */
	void selectedIcon(SelectableImageView selected, CachedWeblinkImage image, List<SelectableImageView> all);
}
