package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.applySelectionStyle
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.custom.RadioOption
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.ArrayList

class SettingsListViewDisplayAndUseContacts(programSettings: LayoutContext) : BasePaneSettingsVBox(programSettings.bundle) {

    private val calendarData: CalendarDataManager = programSettings.calendarData

    init {
        val r = programSettings.bundle

        // ============ View ============

        optionPanelBuilder.addSectionHeader(r.getString("view"))

        optionPanelBuilder.addNodeAt( Utils.createPropertyCheckbox(r.getString("showphotos"), "contactsshowphotos", true))

        // ============ Search ============
        optionPanelBuilder.addSectionHeader(r.getString("search"))

        // Choice when searching for words. 0 -> All words, 1 -> Any word
        var allorsome: List<*> = ArrayList<Any?>()
        optionPanelBuilder.addNodeAt(Utils.indexChooser(r.getString("whensearchingforwords"), arrayOf(r.getString("searchall"), r.getString("searchany")).asList(), "contactsallany", 0))

        // Search address
        optionPanelBuilder.addNodeAt(Utils.createPropertyCheckbox(r.getString("searchaddress"), "contactssearchaddress", false))

        // Search phone numbers
        optionPanelBuilder.addNodeAt(Utils.createPropertyCheckbox(r.getString("searchphonenumbers"), "contactssearchphone", false))

        // Search notes
        optionPanelBuilder.addNodeAt(Utils.createPropertyCheckbox(r.getString("searchnotes"), "contactssearchnotes", false))

        // Address format
        optionPanelBuilder.addNodeAt(Utils.indexChooser(r.getString("addressformat"), arrayOf("Google", "PrileLia").toList(), "contactsadrformat", 0))

        // List format
        optionPanelBuilder.addNodeAt(Utils.indexChooser(r.getString("listformat"), arrayOf(r.getString("defaultstring"), r.getString("firstnamelastname"), r.getString("lastnamefirstname")).toList(), "contactsnameformat", 0))


        // ============ Sync ============

        optionPanelBuilder.addSectionHeader(r.getString("sync"))

        optionPanelBuilder.addNodeAt(Utils.createPropertyCheckbox(r.getString("showdeletedcontactsaftersync"), "contactssyncshowdeleted", false))

        optionPanelBuilder.addNodeAt(Utils.createPropertyCheckbox(r.getString("onlyuploadcontacts"), "contactssyncuploadonly", false).applySelectionStyle())


        // ============ Calls ============

        optionPanelBuilder.addSectionHeader(r.getString("calls"))

        // Options when clicking on a phone number
        val radioOptions = arrayOf(
                // Send to phone
                RadioOption(r.getString("sendtophone")) {
                    val label = it.addPlainLabel(r.getString("senttophonehint"))

                    label.wrapText = true
                },

                // Open a website
                RadioOption(r.getString("openwebsite")) {
                    val label = it.addPlainLabel(r.getString("contactwebsitehint"))

                    label.wrapText = true

                    // add a field with the url for the contact website
                    it.addNodeAt(Utils.textFieldForProperty("contactscallactionurl", ""))

                    // add a checkbox whether to show a browser window
                    it.addNodeAt(Utils.createPropertyCheckbox(r.getString("showbrowserwindow"), "contactscallactionurlshow", true))
                }
        )

        optionPanelBuilder.addRadioGroup("contactscallaction", 0, radioOptions.toList())
    }
}
