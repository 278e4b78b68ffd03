/*
 * Walks a DOM NodeList by index from 0 up to its length, which is read again on every hasNext
 * call.
 */
package com.prilelia.desktop.network.contacts

import org.w3c.dom.Node
import org.w3c.dom.NodeList

class NodeListIterator internal constructor(private val nodes: NodeList) : Iterator<Node> {

    private var index: Int = 0

    override fun hasNext(): Boolean = index < this.nodes.length

    override fun next(): Node {
        val node = nodes.item(index)
        ++index
        return node
    }
}
