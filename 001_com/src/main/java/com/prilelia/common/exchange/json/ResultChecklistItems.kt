/*
 * Wraps a JSON reply whose value array lists checklist items.
 */
package com.prilelia.common.exchange.json

class ResultChecklistItems {

    var value: List<GraphCheckListItem>? = null;

}
