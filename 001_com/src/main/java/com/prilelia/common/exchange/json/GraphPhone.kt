/*
 * Holds one phone entry as a number string plus its type.
 */
package com.prilelia.common.exchange.json

class GraphPhone {

	var number: String? =  null
	var type: String? =  null

}
