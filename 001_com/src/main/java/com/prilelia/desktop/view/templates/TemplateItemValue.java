/*
 * Value held by each template tree item, pairing the folder or event it shows with its owning
 * pane.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.TemplateOrder;

public final class TemplateItemValue {
    public TemplateOrder order;

    private TemplateTreePane owner;

    public TemplateItemValue(TemplateTreePane owner, TemplateOrder order) {
        this.owner = owner;
        this.order = order;
    }
}
