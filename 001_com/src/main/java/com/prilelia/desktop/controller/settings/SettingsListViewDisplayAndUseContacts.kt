/*
 * Builds the contacts settings page as rows grouped under View, Search, Sync and Calls headers.
 * Each control comes from a Utils helper that is given a label from the bundle, a setting key such
 * as contactsshowphotos and a default value. The Calls section is a radio group whose options each
 * add their own content: a wrapped hint, and for the website option also a URL field and a
 * browser-window checkbox.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.applySelectionStyle
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.custom.BasePaneRowsVBox
import com.prilelia.desktop.view.custom.RadioOption
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.ArrayList

/**
 * The bundle from the given settings is handed to the base pane, and the init block reads the same
 * bundle for every label.
 */
class SettingsListViewDisplayAndUseContacts(programSettings: LayoutContext) : BasePaneRowsVBox(programSettings.bundle) {

    private val calendarData: CalendarDataManager = programSettings.calendarData

    init {
        val r = programSettings.bundle

        // ============ View ============

        paneRows.addSectionHeader(r.getString("view"))

        paneRows.addNode( Utils.checkBox(r.getString("showphotos"), "contactsshowphotos", true))

        // ============ Search ============
        paneRows.addSectionHeader(r.getString("search"))

        // Choice when searching for words. 0 -> All words, 1 -> Any word
        var allorsome: List<*> = ArrayList<Any?>()
        // The stored value is an index into this two-item list, so reordering the list swaps the
        // meaning of saved values.
        paneRows.addNode(Utils.indexChooser(r.getString("whensearchingforwords"), arrayOf(r.getString("searchall"), r.getString("searchany")).asList(), "contactsallany", 0))

        // Search address
        paneRows.addNode(Utils.checkBox(r.getString("searchaddress"), "contactssearchaddress", false))

        // Search phone numbers
        paneRows.addNode(Utils.checkBox(r.getString("searchphonenumbers"), "contactssearchphone", false))

        // Search notes
        paneRows.addNode(Utils.checkBox(r.getString("searchnotes"), "contactssearchnotes", false))

        // Address format
        paneRows.addNode(Utils.indexChooser(r.getString("addressformat"), arrayOf("Google", "PrileLia").toList(), "contactsadrformat", 0))

        // List format
        paneRows.addNode(Utils.indexChooser(r.getString("listformat"), arrayOf(r.getString("defaultstring"), r.getString("firstnamelastname"), r.getString("lastnamefirstname")).toList(), "contactsnameformat", 0))


        // ============ Sync ============

        paneRows.addSectionHeader(r.getString("sync"))

        paneRows.addNode(Utils.checkBox(r.getString("showdeletedcontactsaftersync"), "contactssyncshowdeleted", false))

        // The checkbox goes through applySelectionStyle, and the value that call returns is what
        // gets added as the row.
        paneRows.addNode(Utils.checkBox(r.getString("onlyuploadcontacts"), "contactssyncuploadonly", false).applySelectionStyle())


        // ============ Calls ============

        paneRows.addSectionHeader(r.getString("calls"))

        // Options when clicking on a phone number
        val radioOptions = arrayOf(
                // Send to phone
                RadioOption(r.getString("sendtophone")) {
                    val label = it.addPlainLabel(r.getString("senttophonehint"))

                    // Wrapping lets the long hint fit the pane width instead of running past it on
                    // one line.
                    label.isWrapText = true
                },

                // Open a website
                RadioOption(r.getString("openwebsite")) {
                    val label = it.addPlainLabel(r.getString("contactwebsitehint"))

                    label.isWrapText = true

                    // add a field with the url for the contact website
                    it.addNode(Utils.textFieldForProperty("contactscallactionurl", ""))

                    // add a checkbox whether to show a browser window
                    it.addNode(Utils.checkBox(r.getString("showbrowserwindow"), "contactscallactionurlshow", true))
                }
        )

        // Default index 0 selects the send-to-phone option. Option order follows radioOptions, so
        // the meaning of the saved index depends on that order.
        paneRows.addRadioGroup("contactscallaction", 0, radioOptions.toList())
    }
}
