/*
 * Maps a clientConfig XML document onto nested mutable classes for Jackson XML reading. Each
 * emailProvider element becomes one EmailProvider, whose repeated incomingServer and
 * outgoingServer elements fill lists of per-server connection settings. Every field is nullable
 * and starts null, so elements missing from the document stay null.
 */
package com.prilelia.desktop.model.xml

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement
import org.codehaus.jackson.annotate.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName="clientConfig")
class ClientConfig {
    /**
     * Without wrapping, repeated emailProvider elements sit directly under the root; if none
     * appear, the list stays null rather than empty.
     */
    @JacksonXmlElementWrapper(localName = "emailProvider", useWrapping = false)
    var emailProvider: List<EmailProvider>? = null

    class EmailProvider {
        /**
         * Read from the element's id attribute, not from a child element.
         */
        @JacksonXmlProperty(localName = "id", isAttribute = true)
        var id: String? = null

        var domain: String? = null

        var displayName: String? = null

        var displayShortName: String? = null

        /**
         * A provider may list several incoming servers side by side; each one adds an entry.
         */
        @JacksonXmlElementWrapper(localName = "incomingServer", useWrapping = false)
        var incomingServer: List<IncomingServer>? = null

        @JacksonXmlElementWrapper(localName = "outgoingServer", useWrapping = false)
        var outgoingServer: List<OutgoingServer>? = null

        class IncomingServer {
            /**
             * Taken from the type attribute, unlike the other settings, which are child elements.
             */
            @JacksonXmlProperty(localName = "type", isAttribute = true)
            var type: String? = null

            var hostname: String? = null

            var port: Int? = null

            var socketType: String? = null

            var username: String? = null

            var authentication: String? = null


            class pop3 {
                var leaveMessagesOnServer: Boolean? = null

                var downloadOnBiff: Boolean? = null

                var daysToLeaveMessagesOnServer: Int? = null

                var checkInterval: checkIntervalType? = null

                class checkIntervalType {
                    /**
                     * The interval comes from the minutes attribute of the element.
                     */
                    @JacksonXmlProperty(localName = "minutes", isAttribute = true)
                    var minutes: Int? = null
                }
            }
        }

        class OutgoingServer {
            @JacksonXmlProperty(localName = "type", isAttribute = true)
            var type: String? = null

            var hostname: String? = null
            var port: Int? = null
            var socketType: String? = null
            var username: String? = null

            var authentication: String? = null
        }
    }
}
