/*
 * Builds a flow of 16-pixel selectable icons: a "no icon" entry first, then each displayable image
 * from WeblinkImageCache. Only with an editor are clicks reported to it, along with the full list,
 * and the initial selection set. That selection is the image whose URL matches selectedIcon, or
 * the "no icon" entry when selectedIcon is empty.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.WeblinkImageCache;
import com.prilelia.desktop.model.db.CachedWeblinkImage;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.FlowPane;

import org.apache.commons.lang.StringUtils;

/**
 * List of calendar icons (at least the ones in the cache).
 */
public class IconsView extends FlowPane {

	public IconsView(final HtmlEditorState editor, final String selectedIcon) {
		// Every click handler shares this list. Clicks come after construction, so they see every
		// entry.
		List<SelectableImageView> imageStack = new ArrayList<SelectableImageView>();

		setHgap(3);
		setVgap(3);

		SelectableImageView none = EventDisplayHelper
				.createSelectableIcon("noiconselected.png", null, 16);
		if (editor != null) {
			none.setOnMouseClicked(event -> {
				editor.selectedIcon(none, null, imageStack);
			});
		}
		imageStack.add(none);
		getChildren().add(none);

		String normalizedSelectedUrl = selectedIcon == null ? null : WeblinkImageCache.getInstance()
				.normalizeUrl(selectedIcon).replaceAll("^https://", "http://");

		for (final CachedWeblinkImage img : WeblinkImageCache.getInstance()
				.getDisplayableImages(false)) {
			final SelectableImageView imageView = new SelectableImageView(img.get_JavaFXImage());
			imageView.setFitWidth(16);
			imageView.setFitHeight(16);
			if (editor != null) {
				imageView.setOnMouseClicked(event -> {
					editor.selectedIcon(imageView, img, imageStack);
				});
			}
			imageStack.add(imageView);
			getChildren().add(imageView);

			if (editor != null) {
				// StringUtils.equals is null-safe. If several images match, the editor is called
				// for each in order.
				if (StringUtils.equals(img.getUrl(), normalizedSelectedUrl)) {
					editor.selectedIcon(imageView, img, imageStack);
				}
			}
		}

		if (editor != null) {
			// isEmpty is true for both null and "", so either selects the "no icon" entry.
			if (StringUtils.isEmpty(selectedIcon)) {
				editor.selectedIcon(none, null, imageStack);
			}
		}
	}
}
