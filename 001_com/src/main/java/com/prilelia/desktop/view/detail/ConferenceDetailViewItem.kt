/*
 * Builds a collapsible detail block for one event's conference data, whose entry points are stored
 * as a JSON array on the event. render() rebuilds every row from the current collapsed flag, and
 * the click handlers change that flag and call render() again. While collapsed, the block shows
 * only a header with one link per entry point type. While expanded, it adds notes, status, a line
 * per entry point with its URI link and an optional icon, and any credential rows.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.model.createAdjustedIcon
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.oauth2.EventListEntry.ConferenceData.EntryPoints
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.ResourceBundle
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.apache.commons.lang.StringUtils

class ConferenceDetailViewItem(
    val event: Event,
    val resources: ResourceBundle,
) : VBox() {
    /**
     * New items start collapsed, so the first render in init shows only the header row.
     */
    var collapsed: Boolean = true
    /**
     * Row builder bound to this VBox; render() clears it and refills it each time.
     */
    val paneRows = OptionPanelBuilder(this)

    init {
        render()
    }

    internal fun render() {
        // Entry points are parsed again on every render, so a toggle always reflects the event's
        // current JSON.
        val mapper = ObjectMapper()
        val entryPoints =
            mapper.readValue(
                event.conferenceEntryPointsJson,
                mapper.typeFactory.constructCollectionType(
                    List::class.java,
                    EntryPoints::class.java
                )
            ) as List<EntryPoints>

        // Clears the previous rows first, so that repeated render calls from the click handlers
        // replace the content instead of appending to it.
        paneRows.clear()
        val icon = createAdjustedIcon(
            if (collapsed) "icons_taskexpand.png" else "taskcollapse.png", null, 32
        )
        // If the event has no conference name, the localized "conference" text is used.
        val conferenceTitle = event.conferenceName ?: resources.getString("conference")
        val conferenceLabel = Label(conferenceTitle).apply {
            styleClass.add("detailBoldHeader")
        }
        val titleBox = HBox(icon, conferenceLabel).apply {
            // Clicking anywhere in the header toggles the collapsed state through
            // CollapseToggleHandler.
            onMouseClicked = CollapseToggleHandler<MouseEvent>(this@ConferenceDetailViewItem)
            alignment = Pos.CENTER_LEFT
        }
        // While collapsed, the entry point types are shown as links in the header row
        if (collapsed) {
            for (point in entryPoints) {
                // An 8-pixel spacer goes before each entry point link in the header.
                titleBox.children.add(Pane().apply { minWidth = 8.0 })
                titleBox.children.add(
                    Label(point.entryPointType ?: "unknown").apply {
                        // Clicking a header link opens that entry point's URI and also expands
                        // this item.
                        onMouseClicked = EntryPointClickHandler<MouseEvent>(point, this@ConferenceDetailViewItem)
                        styleClass.add("hyperlink")
                    }
                )
            }
        }
        paneRows.addNode(titleBox)

        if (!collapsed) {
            if (!event.conferenceNotes.isNullOrBlank()) {
                paneRows.addTextRow(resources.getString("notes"), event.conferenceNotes!!)
            }
            if (!event.conferenceStatusCode.isNullOrBlank()) {
                paneRows.addTextRow(resources.getString("status"), event.conferenceStatusCode)
            }
            for (te in entryPoints) {
                // For example, label "Join" with type "video" gives "Join (video)", and a null
                // label with type "phone" gives " (phone)".
                if (te.label != null || te.entryPointType != null)
                    paneRows.addPlainLabel((te.label ?: "") + " (" + te.entryPointType + ')')
                if (te.uri != null) {
                    var iconUri: String? = event.conferenceIconUri
                    val labelNode: Node = Label(te.uri).apply {
                        onMouseClicked = UriClickHandler<MouseEvent>(te)
                        styleClass.add("hyperlink")
                    }
                    // A blank icon URI counts as missing, so no ImageView is created for it.
                    if (StringUtils.isBlank(iconUri)) {
                        iconUri = null
                    }
                    val hbox = HBox(5.0, *arrayOf(labelNode)).apply {
                        alignment = Pos.CENTER_LEFT
                    }
                    iconUri?.let {
                        // The icon is inserted at index 0, so it sits to the left of the URI link,
                        // scaled to fit within 16 by 16.
                        hbox.children.add(0, ImageView(it).apply {
                            fitWidth = 16.0
                            fitHeight = 16.0
                            isPreserveRatio = true
                        })
                    }
                    paneRows.addNode(hbox)
                }
                // Each credential gets its own labeled row, and only when that value is non-null.
                te.accessCode?.also {
                    paneRows.addTextRow(resources.getString("accesscode"), it)
                }
                te.pin?.also {
                    paneRows.addTextRow(resources.getString("pin"), it)
                }
                te.passcode?.also {
                    paneRows.addTextRow(resources.getString("passcode"), it)
                }
                te.password?.also {
                    paneRows.addTextRow(resources.getString("password"), it)
                }
                te.meetingCode?.also {
                    paneRows.addTextRow(resources.getString("meetingcode"), it)
                }
            }
        }
    }
}
