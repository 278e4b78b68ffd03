/*
 * Serves the template sync context of the local server as JSON. Each GET first gives every folder
 * and template without a syncID an ID and a fresh stamp, then returns those stamped above the
 * client's token together with the deleted templates stamped above it. The persistent counter
 * "localsynctcount" is shared with the code that stamps later changes.
 */
package com.prilelia.desktop.network.calengooserver.templates

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.model.db.DeletedTemplate
import com.prilelia.desktop.model.db.TemplateOrder
import com.prilelia.desktop.model.db.ValueProvider
import com.prilelia.desktop.network.calengooserver.HttpRequestHandler
import com.prilelia.desktop.network.calengooserver.sync.SyncItem
import com.prilelia.desktop.network.calengooserver.templates.json.TemplatesSyncResult
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import java.io.InputStream
import java.net.URI
import org.apache.commons.lang.StringUtils

/**
 * Answers the Android version of PrileLia with the template folders, templates and deleted templates
 * changed after its sync token ("syncToken", 0 for all).
 */
class TemplatesSyncHandler(private val programSettings: LayoutContext) : HttpRequestHandler() {

	override fun handle(requestMethod: String, requestURI: URI, requestHeaders: Headers, requestBody: InputStream): String {
		if ("GET" != requestMethod) {
			// Other methods get an empty answer, which HttpRequestHandler sends without body.
			return ""
		}
		// A missing or non-numeric syncToken gives 0, so everything stamped above 0 is returned.
		val since = ContactTextUtils.decodeUrlQuery(requestURI.query)["syncToken"]?.toLongOrNull() ?: 0L

		// Templates not synced yet get this stamp; TemplatesManager.saveOrder stamps later changes with a higher one.
		val syncToken = PropertyUtils.getLongProperty("localsynctcount", 0L) + 1
		val manager = TemplatesManager.getInstance()
		val folders = manager.foldersProperty().toList()
		val events = manager.events.toList()
		// Only orders without syncID are stamped here, so they go out in this answer unless the
		// client's token is already 42 or higher.
		for (order in (folders + events).filter { StringUtils.isBlank(it.syncID) }) {
			order.syncID = SyncItem.syncIds.generateSyncId(order)
			order.setSyncChangeStamp(syncToken)
			Database.getInstance().save(order)
		}
		// Stores 43 in the example, so later stamps stay above the token sent now.
		PropertyUtils.setLongProperty("localsynctcount", syncToken + 1)

		val om = ObjectMapper()
		// Each item's parent folder is looked up through a ValueProvider built from its
		// fkParentFolder.
		val parent = { order: TemplateOrder -> ValueProvider { manager.getFolderByPk(order.fkParentFolder) } }
		// The answer carries the new token; a request that sends it back gets only items stamped
		// higher.
		return om.writeValueAsString(TemplatesSyncResult(
			syncToken,
			om.createArrayNode().addAll(folders.filter { it.syncChangeStamp > since }.map { it.createJSON(parent(it), programSettings) }),
			om.createArrayNode().addAll(events.filter { it.syncChangeStamp > since }.map { it.createJSON(parent(it), programSettings) }),
			om.createArrayNode().addAll(Database.getInstance().selectWhere(DeletedTemplate::class.java, "syncChangeStamp>?", listOf(since))
				.map { it.createJSON(ValueProvider { null }, programSettings) })))
	}
}
