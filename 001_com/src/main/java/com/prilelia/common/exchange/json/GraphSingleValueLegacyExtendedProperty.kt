/*
 * Holds one extended property as an id and a string value.
 */
package com.prilelia.common.exchange.json

class GraphSingleValueLegacyExtendedProperty {

    var id: String? = null;
    var value: String? = null;


}
