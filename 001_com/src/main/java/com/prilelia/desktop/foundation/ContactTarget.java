/*
 * Holds either a contact group or a contact email; each constructor sets one public field and
 * leaves the other null.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.ContactEmail;
import com.prilelia.desktop.model.db.ContactGroup;

public final class ContactTarget {

    public ContactGroup group;
    public ContactEmail email;

    public ContactTarget(ContactGroup group) {
        this.group = group;
    }

    public ContactTarget(ContactEmail email) {
        this.email = email;
    }
}
