/*
 * Function that casts its argument to an ObservableList and returns that list's stream; a null or
 * non-list argument fails the cast.
 */
package com.prilelia.desktop.foundation

import java.util.stream.Stream
import javafx.collections.ObservableList

object ObservableListStreamMapper: (Any?) -> Stream<*>? {
    override fun invoke(obs: Any?): Stream<*>? {
        return (obs as ObservableList<*>).stream()
    }
}
