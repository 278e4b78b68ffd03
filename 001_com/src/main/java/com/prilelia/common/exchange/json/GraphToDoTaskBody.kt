/*
 * Holds a task body's content text and its content type string.
 */
package com.prilelia.common.exchange.json

class GraphToDoTaskBody {

	var content: String? =  null
	var contentType: String? =  null

}
