/*
 * Builds the e-mail settings rows: list colors and design, optional per-day background colors, an
 * unread counter, message view buttons, an auto-mark-read delay, composer and sound options,
 * expert font and workaround settings, and sources for user images. Each control is created from a
 * label, a string key and a default value. Rows are built only once a layout context is present.
 * Both the constructor and setProgramSettings rebuild the whole list, and a button on it opens a
 * hidden-labels dialog that receives the same context.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * SettingsListView - E-Mails View
 */
public class SettingsListViewEmailsView extends BasePaneRowsVBox {
    /**
     * Kept so that rows can be rebuilt, and so the hidden-labels dialog title can be read after
     * construction.
     */
    private ResourceBundle resourceBundle;
    /**
     * While this is null no rows are built; it is also handed to the hidden-labels dialog.
     */
    private LayoutContext programSettings;

    public SettingsListViewEmailsView(ResourceBundle bundle, LayoutContext programSettings) {
        super(bundle);
        this.resourceBundle = bundle;
        this.programSettings = programSettings;
        this.buildRows();
    }

    /**
     * Returns early without clearing when no context is set, so a null context leaves any earlier
     * rows in place.
     */
    private void buildRows() {
        if(this.programSettings == null) {
            return;
        }

        // Clearing first makes repeated calls replace the rows rather than append a second copy.
        this.paneRows.clear();
        this.paneRows.addSectionHeader(resourceBundle.getString("emails"));
        this.paneRows.addNodeAt(
                Utils.colorPicker(this.resourceBundle.getString("header"), "emailcolheader", PropertyUtils.darkGreyColor),
                null, 0);
        {
            List<String> indexChooserStrings = new ArrayList<>();
            indexChooserStrings.add(this.resourceBundle.getString("defaultstring"));
            indexChooserStrings.add(this.resourceBundle.getString("compact"));
            indexChooserStrings.add(this.resourceBundle.getString("narrow"));
            this.paneRows.addNodeAt(Utils.indexChooser(
                    this.resourceBundle.getString("design"), indexChooserStrings, "emaillistdesign", 0), null, 0);
        }
        {
            // The lambda adds its color pickers and checkbox as sub-items of the toggle, whose
            // state is kept under emailsepbgcols with default false; each picker passes -1 as its
            // default.
            this.paneRows.addCheckBoxWithSubItems(this.resourceBundle.getString("separatebackgroundcolors"),
                    new PersistentBooleanProperty("emailsepbgcols", false),
                    rows -> {
                rows.addNodeAt(Utils
                        .colorPicker(this.resourceBundle.getString("today"), "emailcolbgtoday", -1), null, 0);
                rows.addNodeAt(Utils
                        .colorPicker(this.resourceBundle.getString("yesterday"), "emailcolbgyesterday", -1), null, 0);
                rows.addNodeAt(Utils
                        .colorPicker(this.resourceBundle.getString("twodaysago"), "emailcolbgtwodaysago", -1), null, 0);
                rows.addNodeAt(Utils
                        .checkBox(resourceBundle.getString("onlyunreademails"),"emailcolbgonlyunread", false), null, 0);
            }, null
            );
        }
        {
            // Same pattern with default true, so the unread counter toggle starts enabled.
            this.paneRows.addCheckBoxWithSubItems(resourceBundle.getString("unreadcounter"), new PersistentBooleanProperty("emailunreadcounter", true),
                    rows -> {
                rows.addNodeAt(Utils
                        .colorPicker(this.resourceBundle.getString("background"), "emailunreadcountercolor", -1), null, 0);
            }, null
            );
        }

        this.paneRows.addSectionHeader(resourceBundle.getString("emailview"));

        this.paneRows.addNodeAt(Utils.checkBox(resourceBundle.getString("showtrashbutton"), "emailvtrashbutton", false), null, 0);
        this.paneRows.addNodeAt(Utils.checkBox(resourceBundle.getString("showdeletebutton"), "emailvdelbutton", false), null, 0);

        // Index 0 means never and index n means n seconds for 1 to 5, so the default index 3
        // selects the 3 seconds entry.
        this.paneRows.addNodeAt(Utils
                .indexChooser(resourceBundle.getString("automarkreademail"),
                        DialogUtils.listOf(new String[]{
                        resourceBundle.getString("never"),
                        "1 " + this.resourceBundle.getString("second"),
                        "2 " + this.resourceBundle.getString("seconds"),
                        "3 " + this.resourceBundle.getString("seconds"),
                        "4 " + this.resourceBundle.getString("seconds"),
                        "5 " + this.resourceBundle.getString("seconds")
                }), "emailautomarkread", 3), null, 0);

        // Separate keys let the viewer and the composer zoom independently; both pass 100, 100 and
        // 500 after the key.
        this.paneRows.addNodeAt(Utils.sliderRow(resourceBundle.getString("zoom"), "{0} %", "emailfontscale", 100, 100, 500), null, 0);
        // The choices come from the 5 to 32 number range, and 11 is passed as the default.
        this.paneRows.addNodeAt(Utils.stringChooser(resourceBundle.getString("defaultfontsize"),
                DialogUtils.numberRange(5, 32), "emaildeffontsize", 11), null, 0);

        this.paneRows.addSectionHeader(resourceBundle.getString("mailcomposer"));
        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("checkemailurls"),"emailcheckurls", false), null, 0);
        this.paneRows.addNodeAt(Utils
                .sliderRow(resourceBundle.getString("zoom"), "{0} %", "emailfontscalecomposer", 100, 100, 500), null, 0);

        this.paneRows.addSectionHeader(resourceBundle.getString("sound"));
        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("soundforincomingemails"),"emailinsound", false), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("alertforincomingemails"),"emailinpopup", false), null, 0);

        // The sound file is stored under its own key, apart from the emailinsound on/off flag
        // above.
        this.paneRows.addSoundChooser("emailinsoundfile", this.resourceBundle);

        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("attachmentsinreply"),"emailattachreply", false), null, 0);

        {
            Button button = new Button(this.resourceBundle.getString("hiddenlabels"));
            button.setOnAction(event -> this.onHiddenLabelsClicked(event));
            this.paneRows.addNodeAt(button, null, 0);
        }

        this.paneRows.addSectionHeader(this.resourceBundle.getString("expert"));
        this.paneRows.addCheckBoxWithSubItems(this.resourceBundle.getString("usecustomfontforemails"),
                new PersistentBooleanProperty("emailswcusfont", false), rows -> {
            rows.addNodeAt(Utils
                    .fontPicker(this.resourceBundle.getString("font"), "emailcusfont", "11:0:Normal:Roboto", resourceBundle), null, 0);
        }, null);
        this.paneRows.addNodeAt(Utils
                .fontPicker(this.resourceBundle.getString("subject"), "emailsubfont", "16:0:Normal:Roboto", resourceBundle), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(this.resourceBundle.getString("reademailsbold"),"emailsreadbold", false), null, 0);

        this.paneRows.addNodeAt(Utils
                .checkBox(this.resourceBundle.getString("workaroundavast"),"emailavast", true), null, 0);

        // The busy property is read once while building, so this text does not follow later
        // changes until the rows are rebuilt; true selects the active text.
        this.paneRows.addRegionWithTopMargin(new Label(MailManager.getBusyProperty().get() ?
                resourceBundle.getString("avastworkaroundactive") : resourceBundle.getString("workaroundnotactive")), 0);

        // Default index 0 selects opening the e-mail pane; indices follow the order of the three
        // strings.
        this.paneRows.addNodeAt(Utils
                .indexChooser(this.resourceBundle.getString("whenselectinganemail"),
                        Utils.listOf(new String[] {
                                this.resourceBundle.getString("openemailpane"),
                                this.resourceBundle.getString("openpopup"),
                                this.resourceBundle.getString("opendetailview")
                        }), "emailaction", 0), null, 0);

        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("movecursorend"),"emailcursorend", true), null, 0);

        // Index 0 is None, 1 Roboto and 2 Heebo, so the default 1 picks Roboto, matching the
        // Roboto defaults of the font pickers above.
        this.paneRows.addNodeAt(Utils
                .indexChooser(this.resourceBundle.getString("font"), Utils.listOf(new String[] {
                    "None",
                    "Roboto (" + resourceBundle.getString("defaultstring") + ")",
                        "Heebo (Hebrew)"
                }), "emailfonts", 1), null, 0);

        this.paneRows.addNodeAt(Utils
                .checkBox(resourceBundle.getString("showaccountnamesincomposerforaliases"),"emailcomposershowaccountforalias", false), null, 0);

        this.paneRows.addSectionHeader(resourceBundle.getString("loaduserimagesfrom"));
        // Both image sources are on by default and use fixed labels rather than bundle texts.
        this.paneRows.addNodeAt(Utils
                .checkBox("Picasaweb","emailpicweb", true), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox("Gravatar","emailgravatar", true), null, 0);
    }

    /**
     * Loads the dialog from the FXML resource path and passes it the current context, which is
     * null if setProgramSettings was later called with null.
     */
    private void onHiddenLabelsClicked(ActionEvent event) {
        DialogUtils.openDialog(resourceBundle.getString("hiddenlabels"), "/com/prilelia/desktop/controller/hiddenlabels.fxml", programSettings, true);
    }

    /**
     * A new context rebuilds every row; passing null keeps the old rows, but the hidden-labels
     * dialog then receives null.
     */
    public void setProgramSettings(LayoutContext programSettings) {
        this.programSettings = programSettings;
        this.buildRows();
    }
}
