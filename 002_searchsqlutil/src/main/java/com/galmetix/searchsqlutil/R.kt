package com.galmetix.searchsqlutil

/**
 * Either element or r1 is the first operand; commands[i] joins rList[i].
 */
class R(
    val r1: R?,
    val element: Element?,
    val commands: List<Command>,
    val rList: List<R>
)
