/*
 * SAX handler that turns each category element of the category list XML into an ExchangeCategory
 * for the loader's account and appends it to the shared list.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.ExchangeCategory
import org.apache.commons.lang.StringUtils
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class CategoryXmlHandler(private val categories: ArrayList<ExchangeCategory>, private val loader: CategoryLoader): DefaultHandler() {
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        super.startElement(uri, localName, qName, attributes)
        // The qName match is exact and case-sensitive. A missing color attribute becomes 0, and
        // other missing attributes stay null.
        if (StringUtils.equals("category", qName) && attributes != null) {
            categories += ExchangeCategory(loader.accountId, loader.accountType,
                    attributes.getValue("name"), attributes.getValue("color")?.toInt() ?: 0,
                    attributes.getValue("keyboardShortcut"), attributes.getValue("guid"))
        }
    }
}
