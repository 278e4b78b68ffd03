/*
 * Wraps one email address object as a recipient entry.
 */
package com.prilelia.common.exchange.json

class GraphRecipient {

	var emailAddress: GraphEmailAddress? = null

}
