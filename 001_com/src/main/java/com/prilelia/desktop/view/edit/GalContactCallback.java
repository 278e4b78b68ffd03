/*
 * Writes a loaded GAL result into its row: it sets the field's text through the parent's
 * converter, then records the item with selectContact.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.ResultCallback;

final class GalContactCallback implements ResultCallback {

    private ContactInputRow row;

    GalContactCallback(ContactInputRow row) {
        this.row = row;
    }

    @Override
    public final void finished(Object result) {
        this.row.textField.setText(this.row.parent.stringConverter.toString(result));
        this.row.selectContact(result);
    }

}
