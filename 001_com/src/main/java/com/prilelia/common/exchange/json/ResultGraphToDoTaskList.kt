/*
 * Wraps a reply whose value array lists task lists.
 */
package com.prilelia.common.exchange.json

class ResultGraphToDoTaskList {

    var value: List<GraphToDoTaskList>? = null;

}
