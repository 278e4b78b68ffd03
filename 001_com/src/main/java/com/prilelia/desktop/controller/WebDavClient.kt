/*
 * HTTP client for a single fixed URL, sending GET, PUT, DELETE, PROPFIND, REPORT or any other
 * method through OkHttp. Each request builder starts with the stored headers, so addHeader must be
 * called before the request it should affect. The ignoreSSLErrors flag picks between the normal
 * client and the trust-all client. A failed response throws HttpStatusException once its body is
 * closed, and a successful body is read as UTF-8 and then closed. The companion object also builds
 * the agenda and contact toolbars for the modular layout.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.NotifyingObjectProperty
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.agenda.AgendaViewCompact
import com.prilelia.desktop.view.contacts.ContactListView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import app.content.UiUtils
import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Button
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.commons.lang.StringUtils
import unnamed.PrileLiaHelper

open class WebDavClient(private val url: String) {

    /**
     * Holds one value per header name; adding the same key again replaces the old value.
     */
    private val headers = HashMap<String, String>()

    /**
     * Set only by the two-argument constructor.
     */
    private var ignoreSSLErrors = false

    @Throws(java.io.IOException::class)
    fun get(): String? {
        val request = newRequestBuilder().get().url(url).build()
        var response = getClient().newCall(request).execute()
        // Logging happens after execute, so a call that throws is never logged.
        PrileLiaHelper.logInfo("PrileLiaRequest", url)
        if (!response.isSuccessful) {
            response.body()?.close()
            throw HttpStatusException(response.message(), response.code())
        }
        try {
            // Returns null when the response has no body.
            return response.body()?.source()?.readString(Charset.forName("utf-8"))
        } finally {
            response.body()?.close()
        }
    }

    /**
     * Open so that subclasses can supply their own builder. Every request method in this class
     * starts from it.
     */
    open fun newRequestBuilder(): Request.Builder {
        var requestBuilder = Request.Builder()
        for (entry in this.headers.entries) {
            requestBuilder = requestBuilder.addHeader(entry.key, entry.value)
        }
        return requestBuilder
    }

    @Throws(java.io.IOException::class)
    fun request(method: String, body: RequestBody): String? {
        val request = newRequestBuilder().method(method, body).url(url).build()
        val response = getClient().newCall(request).execute()
        PrileLiaHelper.logInfo("PrileLiaRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(java.io.IOException::class)
    fun put(body: RequestBody): String? {
        val request = newRequestBuilder().put(body).url(url).build()

        val response: Response
        try {
            response = getClient().newCall(request).execute()
        } catch (e: HttpStatusException) {
            // A 204 status is only printed and counts as success; any other status is rethrown.
            if (e.statusCode == 204) e.printStackTrace()
            else {
                throw e
            }
            return ""
        } catch (e: ProtocolException) {
            // A ProtocolException whose message starts with "HTTP 204 " counts as success. Any
            // other ProtocolException is logged to the UI log and rethrown.
            if (StringUtils.startsWith(e.localizedMessage, "HTTP 204 ")) e.printStackTrace() else {
                UiUtils.logMessage("ProtocolException: " + e.localizedMessage)
                throw e
            }
            return ""
        }
        PrileLiaHelper.logInfo("PrileLiaRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(java.io.IOException::class)
    fun propfind(contentType: String, body: String): String? {
        return sendWithMethod(contentType, body, "PROPFIND")
    }

    @Throws(java.io.IOException::class)
    fun report(contentType: String, body: String): String? {
        return sendWithMethod(contentType, body, "REPORT")
    }

    private fun sendWithMethod(contentType: String, body: String, method: String): String? {
        // The body string is sent with the parsed content type as its media type.
        val request = newRequestBuilder().method(method, RequestBody.create(MediaType.parse(contentType), body)).url(url).build()
        val response = getClient().newCall(request).execute()
        PrileLiaHelper.logInfo("PrileLiaRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    @Throws(java.io.IOException::class)
    fun delete(): String? {
        val request = newRequestBuilder().delete().url(url).build()
        val response = getClient().newCall(request).execute()
        PrileLiaHelper.logInfo("PrileLiaRequest", url)
        checkResponse(response)
        return readBody(response)
    }

    /**
     * Chosen anew on every request, so the flag applies to all calls made with this instance.
     */
    open fun getClient(): OkHttpClient = if (this.ignoreSSLErrors) OkHttpHelper.getTrustAllClient() else OkHttpHelper.getClient()

    companion object {

        fun createAgendaToolbar(
            bundle: ResourceBundle, dataManager: CalendarDataManager, manager: CalendarActionsManager,
            nodeColorBinding: NodeColorBinding, layoutContext: LayoutContext
        ): ModuleAddToolbar<AgendaViewCompact> {
            // This one property is shared by the today button, the jump-to-date handler and the
            // agenda view, so a change from either button moves the view.
            val calStart = NotifyingObjectProperty(dataManager.getTodayStart())
            val buttonToday = Button(bundle.getString("today"))
            buttonToday.onAction = EventHandler<ActionEvent> {
                // Each click sets the property again to the current start of today.
                calStart.set(dataManager.getTodayStart())
            }
            val jumptodate = Button(bundle.getString("jumptodate"))
            // The handler receives the property and its own button.
            jumptodate.onAction = DialogOpenHandler(dataManager, bundle, calStart, jumptodate)
            return ModuleAddToolbar<AgendaViewCompact>(
                AgendaViewCompact(dataManager, calStart, manager, bundle, nodeColorBinding, layoutContext),
                buttonToday, jumptodate
            )
        }

        // Builds the contact list and its sort, new, delete and export buttons. The new and delete
        // buttons are enabled or disabled to match the selected contact group.
        fun createContactToolbar(
            layoutContext: LayoutContext, nodeColorBinding: NodeColorBinding
        ): ModuleAddToolbar<ContactListView> {
            val contactListView = ContactListView(layoutContext, nodeColorBinding)
            val buttonSort = Button(layoutContext.bundle.getString("sort"))
            buttonSort.onAction = EventHandler {
                DialogUtils.showOptionDialog(OptionSelectionListener {
                    // The integer the option dialog delivers is stored under the "contactsort"
                    // property; the options are offered in the order first name, last name.
                    PropertyUtils.setIntegerProperty(
                        "contactsort",
                        it
                    )
                }, *arrayOf(layoutContext.bundle.getString("firstname"), layoutContext.bundle.getString("lastname")))
            }
            val buttonAdd = Button(layoutContext.bundle.getString("newcontact"))
            buttonAdd.onAction = EventHandler {
                // The new contact goes into whichever group is selected at the time of the click.
                layoutContext.actions.newContact(
                    contactListView.comboBoxContactGroup.selectionModel.selectedItem, null
                )
            }

            val contactsDelete = Button(layoutContext.bundle.getString("delete"))
            contactsDelete.onAction = EventHandler {
                layoutContext.actions.deleteContacts(contactListView.listViewContacts.selectionModel.selectedItems)
            }

            val contactsExport = Button(layoutContext.bundle.getString("exporttext"))
            contactsExport.onAction = EventHandler {
                ContactListView.onExportSelectedContacts(
                    layoutContext, contactListView
                )
            }

            // Recomputes button states each time a different group is selected.
            contactListView.comboBoxContactGroup.selectionModel.selectedItemProperty().addListener { observableValue, obj, data ->
                this.updateButtonsForGroup(
                    layoutContext,
                    buttonAdd,
                    contactsDelete,
                    data
                )
            }

            // Sets the initial button states, because the listener fires only on later changes.
            this.updateButtonsForGroup(
                layoutContext, buttonAdd, contactsDelete,
                contactListView.comboBoxContactGroup.selectionModel.selectedItem
            )

            return ModuleAddToolbar<ContactListView>(contactListView, buttonSort, buttonAdd, contactsDelete, contactsExport)
        }

        // With no group selected, both buttons are disabled. A group with fkAccount above 0
        // follows its account's isSupportsEditingContacts flag: if account 3 cannot edit contacts,
        // both buttons go off. Otherwise both buttons are enabled.
        private fun updateButtonsForGroup(
            layoutContext: LayoutContext, buttonAdd: Button,
            contactsDelete: Button, data: ContactGroup?
        ) {
            if (data == null) {
                DialogUtils.setButtonEnabled(buttonAdd, false)
                DialogUtils.setButtonEnabled(contactsDelete, false)
                return
            }
            if (data.fkAccount > 0) {
                DialogUtils.setButtonEnabled(
                    buttonAdd,
                    layoutContext.database.getAccountByPk(data.fkAccount)!!.isSupportsEditingContacts
                )
                DialogUtils.setButtonEnabled(
                    contactsDelete,
                    layoutContext.database.getAccountByPk(data.fkAccount)!!.isSupportsEditingContacts
                )
                return
            }
            DialogUtils.setButtonEnabled(buttonAdd, true)
            DialogUtils.setButtonEnabled(contactsDelete, true)
        }

        private fun checkResponse(response: Response) {
            if (!response.isSuccessful) {
                // Reading string() uses up the body, so the body is only logged and not returned.
                Logger.getGlobal().warning("Error: " + response.body()?.string())
                response.body()?.close()
                // The message combines the reason phrase and the status code, for example "Not
                // Found: 404".
                throw HttpStatusException(response.message() + ": " + response.code(), response.code())
            }
        }

        // The finally block closes the body even when reading throws.
        private fun readBody(response: Response): String? {
            try {
                return response.body()?.source()?.readString(Charset.forName("utf-8"))
            } finally {
                response.body()?.close()
            }
        }
    }

    fun isIgnoreSSLErrors(): Boolean = this.ignoreSSLErrors

    /**
     * Use this constructor to pick the trust-all client.
     */
    constructor(url: String, ignoreSSLErrors: Boolean) : this(url) {
        this.ignoreSSLErrors = ignoreSSLErrors
    }

    /**
     * Returns this, so that calls can be chained before a request.
     */
    fun addHeader(key: String, value: String): WebDavClient {
        this.headers[key] = value
        return this
    }
}
