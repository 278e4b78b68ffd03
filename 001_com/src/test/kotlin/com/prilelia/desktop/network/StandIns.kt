package com.prilelia.desktop.network

import com.prilelia.stubs.StubServer

/**
 * The stand-ins of the outside hosts (stubs/server), started once for the tests tagged "standins"; surefire runs
 * those in a JVM of their own with the stand-ins' hosts file and trust store (001_com/pom.xml).
 */
object StandIns {
    val server: StubServer by lazy { StubServer().start() }
}
