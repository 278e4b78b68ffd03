/*
 * Callback that receives a chosen icon view, its cached image and a list of selected views.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.CachedWeblinkImage;

import java.util.List;

public interface IconSelectionListener {

    void selectedIcon(SelectableImageView imageView, CachedWeblinkImage cachedWeblinkImage, List<SelectableImageView> selectedViews);

}
