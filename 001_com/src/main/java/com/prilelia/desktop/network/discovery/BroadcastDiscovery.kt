/*
 * Answers UDP discovery requests on a fixed port with stored JSON texts. The first broadcast call
 * opens a broadcast-enabled socket and starts a background thread; later calls only add texts to
 * the list that thread reads. The thread ignores packets from this machine's own addresses, and
 * for requests starting with the magic prefix it sends each stored text back to the sender.
 * stopListening clears the thread field and closes the socket, which ends the loop.
 */
package com.prilelia.desktop.network.discovery

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

class BroadcastDiscovery(port: Int) {
  // The constructor argument is not used; the discovery port is fixed
  private val port: Int = 48573
  private var socket: DatagramSocket? = null
  private var listenerThread: Thread? = null
  private val jsonTexts = CopyOnWriteArrayList<String>()

  private fun startReceiving(socket: DatagramSocket, timeout: Int = 0, receivedPacket: (DatagramPacket, DatagramSocket) -> Unit) {
    // Compares the sender's textual address with every address of every local interface, so
    // packets sent from this host are dropped.
    fun isLocalAddress(address: InetAddress): Boolean {
      val allIps: List<InetAddress> = NetworkInterface.getNetworkInterfaces().toList()
        .map({ it.inetAddresses.toList() }).flatten()
      return allIps.firstOrNull { address.hostAddress == it.hostAddress} != null
    }

    val listener = Thread {
      this.socket = socket
      val datagramPacket = DatagramPacket(ByteArray(256), 256)
      val startMillis = System.currentTimeMillis()
      // timeout is in seconds, so 5 would stop after 5000 ms; broadcast passes none, so the loop
      // runs until it breaks.
      while (timeout == 0 || System.currentTimeMillis() - startMillis < timeout * 1000) {
        try {
          // With soTimeout at 60000, receive throws SocketTimeoutException after each idle minute,
          // and the loop goes on.
          socket.receive(datagramPacket)
          if (!isLocalAddress(datagramPacket.address))
            receivedPacket(datagramPacket, socket)
        } catch (e: SocketTimeoutException) {
          // Nothing happen will continue
        } catch (i_exception: Exception) {
          // A null field means stopListening ran, so the closed-socket error ends the loop;
          // otherwise the error is printed and the thread waits 10 s.
          if (this.listenerThread != null) {
            i_exception.printStackTrace()
            Thread.sleep(1000*10)
          } else
            break
        }
      }
      socket.close()
      this.listenerThread = null
    }
    listener.start()
    this.listenerThread = listener
  }

  fun broadcast(jsonText: String) {
    jsonTexts.add(jsonText)
    if (listenerThread != null) {
      // The socket already bound answers with each text
      return
    }
    val socket = DatagramSocket(this.port).apply {
      this.broadcast = true
      this.soTimeout = 60000
    }

    startReceiving(socket, receivedPacket = fun (datagramPacket: DatagramPacket, s: DatagramSocket) {
      // Only the first four bytes are checked against the prefix; the rest of the request is
      // ignored.
      if (datagramPacket.data.size < this.magicBytes.size || this.magicBytes.indices.firstOrNull {
        this.magicBytes[it] != datagramPacket.data[it] } != null ) return

      for (text in jsonTexts) {
        // Each reply is the 4-byte prefix plus the UTF-8 text, so a 10-byte text gives a 14-byte
        // datagram.
        val buffer = this.magicBytes + text.toByteArray(Charsets.UTF_8)
        s.send(DatagramPacket(buffer, 0, buffer.size, datagramPacket.address, datagramPacket.port))
      }
    })
   }

  // Ends the listening thread: its loop stops once the socket is closed and no listener thread is set
  fun stopListening() {
    listenerThread = null
    socket?.close()
  }

  private val magicBytes: ByteArray
    get () {
      // Magic prefix of discovery requests and replies
      return kotlin.ByteArray(4).apply {
        this.set(0, 0x1d);
        this.set(1, 0x20)
        this.set(2, 0x13);
        this.set(3, 0x66)
      }
    }
}
