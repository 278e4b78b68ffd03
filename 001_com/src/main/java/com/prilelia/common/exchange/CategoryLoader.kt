/*
 * Reads the calendar category list of one Exchange account and reconciles it with that account's
 * stored categories. The server returns the CategoryList user configuration as XML.
 * CategoryXmlHandler turns it into ExchangeCategory objects tagged with this loader's accountId
 * and accountType. ListSyncer then compares them with the stored entries through
 * CategorySyncCallback.
 */
package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.model.db.ExchangeCategory
import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import microsoft.exchange.webservices.data.core.enumeration.misc.UserConfigurationProperties
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId
import org.xml.sax.SAXParseException

class CategoryLoader(private val exchangeConnection: ExchangeConnection, val accountId: Int, val accountType: ExchangeCategory.AccountType) {

    fun syncCategories() {
        val categories = ArrayList<ExchangeCategory>()
        try {
            // Only the XmlData of the configuration on the Calendar folder is requested, and that
            // is the data parsed below.
            val config = exchangeConnection.exchangeService.getUserConfiguration("CategoryList",
                    FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar), UserConfigurationProperties.XmlData)
            val factory = SAXParserFactory.newInstance()
            // The XML comes from the server, so external entities are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser: SAXParser = factory.newSAXParser()
            parser.parse(ByteArrayInputStream(config.xmlData), CategoryXmlHandler(categories, this))
        } catch (e: SAXParseException) {
            e.printStackTrace()
        }

        // Load all categories from this account.
        val existingCategories = ExchangeCalendarSyncManager.exchangeCategories.items
        // The category store is shared by all accounts, so only entries with this account id and
        // type are compared with the server list.
        val categoriesFiltered = existingCategories.filtered {
            it.fkAccount == accountId && it.accountType == accountType
        }.toList()

        ListSyncer.syncLists(categories, categoriesFiltered, CategorySyncCallback())
    }
}
