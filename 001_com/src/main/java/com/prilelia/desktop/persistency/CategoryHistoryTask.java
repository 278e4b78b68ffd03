/*
 * Records a text as the newest entry in a per-category history table, to be run as a Runnable. run
 * first deletes every stored row with the same text and category, then trims the category to its
 * 99 rows with the highest pk, and finally saves a fresh row. Deleting before trimming means a
 * repeated text moves to the newest position instead of staying in the list twice.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.History;

import java.util.List;

final class CategoryHistoryTask implements Runnable {

    private int category;
    private String text;

    CategoryHistoryTask(int category, String text) {
        this.category = category;
        this.text = text;
    }

    @Override
    public final void run() {
        List<History> readHistories;

        // delete identical entries
        if ((readHistories = Database.getInstance().selectWhereArgs(History.class, "text=? AND category=" + category, text)).size() > 0) {
            for (History h : readHistories) {
                Database.getInstance().deleteEntity(h);
            }
        }

        // delete old entries, keeping the newest 99
        Database.getInstance().deleteWhere("category=" + category + " AND pk NOT IN (" +
                "SELECT pk FROM History WHERE category=" + category + " ORDER BY pk DESC FETCH FIRST 99 ROWS ONLY)", History.class, null);

        // insert entry
        History entry = new History();
        entry.setCategory(category);
        entry.setText(text);
        // Saved after the trim, so the category holds the 99 kept rows plus this one.
        Database.getInstance().save(entry);
    }
}
