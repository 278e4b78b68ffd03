/*
 * Pairs a recurrence pattern with the date range it applies over.
 */
package com.prilelia.common.exchange.json

class GraphPatternedRecurrence {

    var pattern: GraphPattern? = null;
    var range: GraphRange? = null;

}
