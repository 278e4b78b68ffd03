/*
 * Receives list-sync callbacks over MailLabel objects and sets flags[0] when any label other than
 * the all-mails folder is added or removed. Labels are paired by name, and a matched pair is
 * ignored. The flags array is shared with whoever passed it in, which sees the result after the
 * sync.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.common.formatting.ListSyncCallback;

import org.apache.commons.lang.StringUtils;

final class MailLabelChecker implements ListSyncCallback {
    private MailMessage message;
    private boolean[] flags;

    MailLabelChecker(MailMessage message, boolean[] flags) {
        super();
        this.message = message;
        this.flags = flags;
    }

    @Override
    public final void onRemoved(Object removed) {
        MailLabel label = (MailLabel) removed;
        // The all-mails folder doesn't count. flags[0] only ever goes from false to true here.
        if (!label.isAllMailsFolder()) {
            flags[0] = true;
            return;
        }
    }

    @Override
    public final boolean matches(@org.jetbrains.annotations.NotNull Object previous, @org.jetbrains.annotations.NotNull Object next) {
        MailLabel previousLabel = (MailLabel) previous;
        MailLabel nextLabel = (MailLabel) next;
        // StringUtils.equals treats two null names as equal, so unnamed labels pair with each
        // other.
        return StringUtils.equals(previousLabel.name, nextLabel.name);
    }

    /**
     * A matched pair sets no flag, since only additions and removals count.
     */
    @Override
    public final void onUpdated(@org.jetbrains.annotations.NotNull Object previous, @org.jetbrains.annotations.NotNull Object next) {
    }

    @Override
    public final void onAdded(Object added) {
        MailLabel label = (MailLabel) added;
        if (!label.isAllMailsFolder()) {
            flags[0] = true;
            return;
        }
    }
}
