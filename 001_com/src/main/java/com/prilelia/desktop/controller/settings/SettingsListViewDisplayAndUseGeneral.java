/*
 * Builds the general settings pane as a vertical list of rows, most bound to a persisted
 * preference key, grouped under general, expert and weekend-day section headers. All of the work
 * happens in the constructor, which reads labels from the layout context's resource bundle and
 * calendars from its data store, adding rows in display order. Several rows nest child rows under
 * a parent checkbox. A few attach listeners that refresh data, prompt for a restart, or create and
 * delete a startup shortcut. After construction the pane keeps only the data store and the redraw
 * hook registered for the birthday keys.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Controller;
import com.prilelia.desktop.foundation.ChangeObserver;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.WeekdaysSettings;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;

import mslinks.ShellLink;

import org.apache.commons.lang.SystemUtils;

public class SettingsListViewDisplayAndUseGeneral extends BasePaneRowsVBox {

    /**
     * Redraw hook built with this pane; it is registered below so that changes to any of the three
     * contact-birthday keys reach it.
     */
    private final Redrawable settingsStore = new ContactsBirthdaysRedraw(this);

    /**
     * Data store from the layout context; the calendar pickers read visible calendars from it,
     * including inside nested-row lambdas.
     */
    final CalendarDataManager calendarStore;

    public SettingsListViewDisplayAndUseGeneral(LayoutContext optionsBuilder) {
        // The base row container receives the same bundle that supplies every label below.
        super(optionsBuilder.bundle);

        final ResourceBundle bundle = optionsBuilder.bundle;
        this.calendarStore = optionsBuilder.database;
        // Shared by the countdown and full-day checkboxes; it refreshes the data store and then
        // calls getGoogleDriveAccount, whose return value is dropped.
        final ChangeObserver synccompleteredraw = () -> {
            optionsBuilder.database.refresh();
            optionsBuilder.database.getGoogleDriveAccount();
        };

        paneRows.addSectionHeader(bundle.getString("general"));

        // Position 0 is the localized default entry, followed by the seven weekday names, so the
        // list always has eight options.
        List<String> firstdayoptions = new ArrayList<String>();
        // SimpleDateFormat's no-argument constructor uses the JVM default locale, so these weekday
        // names follow that locale rather than the bundle's language.
        java.text.DateFormatSymbols formatSymbols = new java.text.SimpleDateFormat().getDateFormatSymbols();
        firstdayoptions.add(bundle.getString("defaultstring"));
        // getWeekdays returns eight entries with an empty slot at index 0 and Sunday at index 1,
        // so subList(1, 8) yields Sunday through Saturday.
        firstdayoptions.addAll(Arrays.asList(formatSymbols.getWeekdays()).subList(1, 8));
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("firstdayweek"), firstdayoptions,
                "firstdayweek", 0), null, 0);
        // Position 0 is the default entry; the remaining options show their patterns literally,
        // for example "yyyy-MM-dd" in position 4.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("dateformat"), Utils.listOf(new String[] { bundle.getString("defaultstring"), "dd.MM.yy", "MM/dd/yy", "dd/MM/yy", "yyyy-MM-dd" }),
                "dateformat", 0), null, 0);
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("timeformat"), Utils.listOf(new String[] { bundle.getString("defaultstring"), "03:00 PM", "15:00" }),
                "maintenanceforcetimeformat", 0), null, 0);
        // This row exists only on Windows or Linux; on other systems the key gets no control here.
        if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_LINUX) {
            paneRows.addNodeAt(Utils.checkBox(bundle.getString("todayafterrestore"), "todayonresume", false), null, 0);
        }
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("isoweek"), "isoweek",
                false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("proprietarycolors"), "proprietarycolors",
                false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("intensifyeventcolors"), "gencolint",
                true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("invertcoloronbrightbackground"), "alldayfontcolorswitchbg",
                 false), null, 0);
        // The sub-rows under this checkbox come from BirthdayContactsSubItem, which is given this
        // pane and the bundle.
        paneRows.addCheckBoxWithSubItems(bundle.getString("displaybirthdaysfromcontacts"), new PersistentBooleanProperty("displaycontactsbirthdays", false), new BirthdayContactsSubItem(this, bundle), null);
        // Registers the redraw hook for the parent key and its two sub-keys.
        PropertyUtils.registerRedrawableForKeys(this.settingsStore, "displaycontactsbirthdays", "displaycontactsbirthdaysage", "displaycontactsbirthdaysbirthyear");

        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("backgroundtoday"), "colorbackgroundtoday",
                PropertyUtils.getPaleYellowColor()), null, 0);
        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("backgroundweekend"), "colorbackgroundweekend",
                PropertyUtils.getGreyBackgroundColor()), null, 0);
        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("backgroundnormal"), "colorbackgroundnormal",
                PropertyUtils.getWhiteColor()), null, 0);

        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("entryfont"), "agendafonttitle", "14:0", bundle), null, 0);

        // Each addCheckBoxWithSubItems call takes a label, a persisted property, and two builder
        // slots; here only the first slot builds the nested rows.
        paneRows.addCheckBoxWithSubItems(bundle.getString("completeableevents"), new PersistentBooleanProperty("eventscompleteable", false), sub -> {
            sub.addCheckBoxWithSubItems(bundle.getString("alleventsarecompletable"), new PersistentBooleanProperty("eventsallcompleteable", false), completable -> {
                // The builder sits in the second slot with null in the first, the reverse of its
                // parent rows, so the calendar picker is attached through the other slot.
                completable.addCheckBoxWithSubItems(bundle.getString("allcalendars"), new PersistentBooleanProperty("eventsallcompleteableall", true), null, allcal -> {
                    // getVisibleCalendars(false) is used here, while the background calendar
                    // picker further down calls the no-argument overload.
                    allcal.addNodeAt(Utils.labeledCalendarCheckComboBox(bundle.getString("calendars"), calendarStore.getVisibleCalendars(false),
                            "eventsallcompleteableallcal", false), null, 0);
                });
            }, null);

            sub.addNodeAt(Utils.checkBox(bundle.getString("checkboxinagendaviewforfloatingevents"), "eventsfloatingagendacheckbox",
                    false), null, 0);

        }, null);

        // Unlike the completable-events group, this group's parent checkbox defaults to checked.
        paneRows.addCheckBoxWithSubItems(bundle.getString("floatingevents"), new PersistentBooleanProperty("eventsfloating", true), sub -> {
            // Option to make events floating by default.
            sub.addCheckBoxWithSubItems(bundle.getString("floatingbydefault"), new PersistentBooleanProperty("eventsfloatingbydefault", false), completable -> {
                completable.addCheckBoxWithSubItems(bundle.getString("allcalendars"), new PersistentBooleanProperty("eventsfloatingbydefaultallcalendars", true), null, allcal -> {
                    // Mirrors the completable-events structure, using its own keys for the
                    // all-calendars flag and the calendar list.
                    allcal.addNodeAt(Utils.labeledCalendarCheckComboBox(bundle.getString("calendars"), calendarStore.getVisibleCalendars(false),
                            "eventsfloatingbydefaultcalendars", false), null, 0);
                });
            }, null);

            sub.addNodeAt(Utils.checkBox(bundle.getString("countnumberofdaysmoved"), "eventsfloatingcount",
                    false), null, 0);
            sub.addNodeAt(Utils.checkBox(bundle.getString("thisdevicesmovesfloatingevents"), "eventsmovefloating",
                    true), null, 0);
        }, null);

        // Four localized options with position 1 as the default.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("displaycompletedevents"), Utils.listOf(bundle.getString("displaycompletedevents0"), bundle.getString("displaycompletedevents1"), bundle.getString("displaycompletedevents2"), bundle.getString("displaycompletedevents3")),
                "displaycompletedevents", 1), null, 0);
        // Toggling this checkbox also runs the shared refresh listener.
        paneRows.addNodeAt(Utils.checkBoxWithListener(bundle.getString("countdownevents"), "gencountdownev", false, synccompleteredraw), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("overnighteventsasbanners"), "overnightbar", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("overnight1st"), "overnight1stday", false), null, 0);
        // Uses the same refresh listener as the countdown checkbox.
        paneRows.addNodeAt(Utils.checkBoxWithListener(bundle.getString("eventcoverfulldayasallday"), "fulldayallday", false, synccompleteredraw), null, 0);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("trayicon"), "trayicon", false), null, 0);

        // The path is built from the current user name under a fixed drive letter.
        String startupfolderpathstring = "C:/Users/" + System.getProperty("user.name") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup";

        // The autostart group appears only when that folder exists on this machine.
        if (new File(startupfolderpathstring).exists()) {
            // The label is a literal rather than a bundle string, and the second builder slot is
            // left empty.
            CheckBox autostart = paneRows.addCheckBoxWithSubItems("Autostart", new PersistentBooleanProperty("autostart", false), sub -> {
                sub.addNodeAt(Utils.checkBox(bundle.getString("floatingmonthwindowmain"), "trayhidewindow", false), null, 0);
            }, sub -> {

            });

            // A JavaFX change listener fires only on changes, so the persisted value loaded at
            // construction neither creates nor removes a shortcut.
            autostart.selectedProperty().addListener((v, old, newva) -> {
                // The executable is expected one level above the working directory, e.g. a working
                // directory D:\Prog\app gives D:\Prog\PrileLia.exe.
                String exepath = new File(new File(System.getProperty("user.dir")).getParentFile(), "PrileLia.exe").getAbsolutePath();

                File startupfolder = new File(startupfolderpathstring);
                System.out.println(startupfolder);
                File shortcutfile = new File(startupfolder, "PrileLia.lnk");
                // Deletes the shortcut only when it exists and the box is unchecked, and creates
                // it only when it is missing and the box is checked; the other two combinations do
                // nothing, so repeated toggles never duplicate it.
                if (shortcutfile.exists() && !newva) {
                    shortcutfile.delete();
                } else if (!shortcutfile.exists() && newva) {
                    try {
                        // A failure to create the link is printed, and the checkbox stays checked.
                        ShellLink.createLink(exepath, shortcutfile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("usecalendarsforbackground"), "colorbackgroundusecalendars",
                false), null, 0);
        paneRows.addNodeAt(Utils.labeledCalendarCheckComboBox(bundle.getString("calendars"), calendarStore.getVisibleCalendars(),
                "colorbackgroundcalendars", false), null, 0);
        // The default is the JVM's default time-zone ID, and changes go to a
        // SettingsReloadListener built with this pane and the context.
        paneRows.addNodeAt(Utils.editableComboRow(bundle.getString("timezone"), "generaltimezone", TimeZone.getDefault().getID(), new SettingsReloadListener(this, optionsBuilder)), null, 0);

        // The callback shows its dialog on the FX thread; a language change takes effect only
        // after a restart.
        paneRows.addNodeAt(Utils.indexChooserWithCallback(bundle.getString("languagestring"), DialogUtils.listOf(
                new String[] {bundle.getString("defaultstring"), "English", "Deutsch", "Français", "Italiano", "Polak", "русский", "Portuguese (Brazil)", "español"}),
                "languagedesktop", 0, () -> DialogUtils.runOnFxThread(() -> {
                    ButtonType exit = new ButtonType(bundle.getString("exitnow"));

                    Optional<ButtonType> showAndWait = new Alert(Alert.AlertType.INFORMATION, bundle.getString("exitandrestartnecessary"), new ButtonType(bundle.getString("later")), exit).showAndWait();
                    // The identity check works because exit is the same ButtonType instance passed
                    // to the alert; "later" or a dismissed dialog leaves the app running.
                    if (showAndWait.isPresent() && showAndWait.get() == exit) {
                        Controller.closeApp();
                    }

                })), null, 0);
        // The parent defaults to checked, and the second builder slot is left empty.
        paneRows.addCheckBoxWithSubItems(bundle.getString("dragdrop"), new PersistentBooleanProperty("dragdrop", true), sub -> {
            sub.addNodeAt(Utils.checkBox(bundle.getString("dragdropmovesalways"), "dragdropalwaysmove",
                    false), null, 0);
        }, sub -> {

        });
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("displayage"), "displayage",
                false), null, 0);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("overalldayalphabetically"), "orderallday",
                false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("usenewgooglecalendarcolors"), "newgcalcols",
                false), null, 0);
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("openlinksin"),
                Utils.listOf(new String[] {bundle.getString("calengoobrowser"), bundle.getString("systembrowser")}),
                 "genopenlinks", 0), null, 0);

        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("openlocationwith"), Arrays.asList("Google Maps", "OpenStreetMap", "Bing Maps"),
                "detailopenlocation", 0), null, 0);

        paneRows.addSectionHeader(bundle.getString("expert"));

        // The splash checkbox defaults to checked and notifies a SplashScreenListener built with
        // this pane.
        paneRows.addNodeAt(Utils.checkBoxWithListener(bundle.getString("showsplash"), "splashscreen",
                 true, new SplashScreenListener(this)), null, 0);
        // Opens the keywords FXML dialog, passing the layout context through.
        paneRows.addButton(bundle.getString("keywords"), (EventHandler<ActionEvent>) (event) -> {
            DialogUtils.openDialog(bundle.getString("keywords"), "/com/prilelia/desktop/controller/keywords.fxml", optionsBuilder, false);
        });

        // The colour sub-row is added only through the first builder slot.
        paneRows.addCheckBoxWithSubItems(bundle.getString("displayunansweredeventswithspecialcolor"), new PersistentBooleanProperty("genspecolun", false), sub -> {
            sub.addNodeAt(Utils.colorPicker(bundle.getString("color"), "genspecoluncol",
                    -65536), null, 0);
        }, null);

        paneRows.addCheckBoxWithSubItems(bundle.getString("countmultidayevents"), new PersistentBooleanProperty("agendanumberofday", false), sub -> {
            sub.addNodeAt(Utils.checkBox(bundle.getString("countmultidayeventstimed"), "agendanumberofdaytimed",
                    false), null, 0);
        }, null);

        paneRows.addSectionHeader(bundle.getString("weekenddays"));

        // Weekend days are persisted under their own key with a string default supplied here.
        paneRows.addNodeAt(new WeekdaysSettings("generalweekenddays", "0000011"), null, 0);
        // The UI font row is added after the weekend header, so it appears within that section.
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("uifont"), "generalfont",
                "14:0", bundle), null, 0);

    }
}
