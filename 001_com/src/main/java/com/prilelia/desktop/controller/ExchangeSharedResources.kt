/*
 * Provides the base controller for a dialog that keeps a list of shared Exchange mailboxes, each
 * named by e-mail address. Subclasses supply the folder to probe, the ExchangeService to probe
 * with, and how the list is saved. This class builds the list cells, each showing the address
 * beside a minus icon whose click goes to SharedCalendarRemoveHandler. It also sends a typed
 * address to ExchangeCalendarUtils.checkSharedMailbox along with a SharedMailboxCheckHandler.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarUtils
import com.prilelia.desktop.foundation.SettingsTransfer
import com.prilelia.desktop.model.createAdjustedIcon
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.util.Callback
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import org.apache.commons.lang.StringUtils
import java.net.URL
import java.util.ResourceBundle

abstract class ExchangeSharedResources: ProgramSettingsAware2, Initializable {
    /**
     * The getter reads through this holder on every access, so setProgramSettings must run before
     * subclasses build services from programSettings.
     */
    private val programSettingsHolder = ProgramSettingsHolder()
    open val programSettings: LayoutContext
        get() = programSettingsHolder.getProgramSettings()

    override fun setProgramSettings(programSettings: LayoutContext) {
        programSettingsHolder.setProgramSettings(programSettings)
    }

    @FXML
    lateinit var textFieldEmail: TextField
    @FXML
    lateinit var listViewSharedCalendars: ListView<SettingsTransfer>

    /**
     * This is the working copy filled by the subclasses' account setters; both persist methods
     * read the list view items instead.
     */
    internal var sharedCalendars = mutableListOf<String>()

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        listViewSharedCalendars.cellFactory = Callback { it -> createListCell(it) }
    }

    fun onAddEmail() {
        // Surrounding whitespace is trimmed, and an empty or whitespace-only field does nothing,
        // so no service is created for it.
        val email = textFieldEmail.text.trim()
        if(!StringUtils.isBlank(email)) {
            ExchangeCalendarUtils.checkSharedMailbox(createExchangeService(), email, SharedMailboxCheckHandler(this, email), getFolderName())
        }
    }
    protected abstract fun getFolderName(): WellKnownFolderName

    internal abstract fun persistSharedCalendars()

    protected abstract fun createExchangeService(): ExchangeService

    fun onClose() {
        textFieldEmail.scene.window.hide()
    }

    private fun createListCell(listView: ListView<SettingsTransfer>): ListCell<SettingsTransfer> {
        return object: ListCell<SettingsTransfer>() {
            public override fun updateItem(item: SettingsTransfer?, isEmpty: Boolean) {
                super.updateItem(item, isEmpty)
                // Cells are reused, so an empty or null item must clear the graphic, or a cell
                // past the list end would keep showing a stale address.
                if(!isEmpty && item != null) {
                    val iconView = createAdjustedIcon("minusbutton.png", null, 16)
                    iconView.onMouseClicked = SharedCalendarRemoveHandler(this@ExchangeSharedResources, item)
                    val text = Label(item.email)
                    // Unbounded max width plus ALWAYS grow lets the label take all spare row width
                    // beside the icon.
                    text.maxWidth = Double.MAX_VALUE
                    val box = HBox(5.0, iconView, text)
                    HBox.setHgrow(text, Priority.ALWAYS)
                    box.alignment = Pos.CENTER
                    graphic = box
                }else{
                    graphic = null
                }
            }
        }
    }
}
