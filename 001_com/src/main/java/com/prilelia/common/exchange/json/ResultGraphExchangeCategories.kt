/*
 * Wraps a reply whose value array lists categories.
 */
package com.prilelia.common.exchange.json

class ResultGraphExchangeCategories {

    var value: List<GraphExchangeCategory>? = null;

}
