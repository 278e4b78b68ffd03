package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.TemplateEvent;

/**
 * Callback when a template has been selected.
 */
public interface TemplateSelectionListener {
    /**
     * Called before the selection window is hidden.
     */
    void templateSelected(TemplateEvent event);
}
