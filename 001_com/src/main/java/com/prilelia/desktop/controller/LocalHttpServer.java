/*
 * Runs a small HTTP server on the loopback interface so other local processes can drive the
 * running desktop app. The root context reads a command query parameter: "open" passes a URL or
 * file to the main window and raises it, and "setaccount" fetches a license for an account and
 * opens the license import dialog prefilled with it. A second context returns a dump of all JVM
 * threads as text. UI work is always posted to the JavaFX thread, while each HTTP reply is sent
 * from the server's handler thread.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.network.calengooserver.PrileliaLicense;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.lang.StringUtils;

public final class LocalHttpServer {

    private final CalendarActionsManager actionsManager;
    private final LayoutContext modularLayout;

    /**
     * The server is created, configured and started inside the constructor, so building this
     * object is what opens the port.
     */
    public LocalHttpServer(CalendarActionsManager actionsManager, LayoutContext modularLayout) {
        this.actionsManager = actionsManager;
        this.modularLayout = modularLayout;

        try {
            // Binding to the loopback address means only connections from the same machine reach
            // port 53921.
            InetAddress localHost = InetAddress.getLoopbackAddress();
            HttpServer server = HttpServer.create(new InetSocketAddress(localHost, 53921), 0);
            server.createContext("/", exchange -> {
                // Parameters are parsed raw from the query string, and a missing parameter comes
                // back as a null map value.
                final Map<String, String> parameterMap = ContactTextUtils.parseQueryRaw(exchange.getRequestURI().getQuery());

                String command = parameterMap.get("command");
                if (StringUtils.equals(command, "open")) {
                    Platform.runLater(() -> {
                        // The static openURL and openFile fields are assigned before
                        // handleOpenRequests runs, in the same FX task, and either may be null
                        // when its parameter is absent.
                        Controller.openURL = parameterMap.get("openurl");
                        Controller.openFile = parameterMap.get("openfile");
                        Controller.controllerWindow.handleOpenRequests();

                        // De-iconifying before toFront lets a minimised window come back in front.
                        Controller.primaryStage.setIconified(false);
                        Controller.primaryStage.toFront();
                    });
                    // The OK reply goes out immediately, usually before the posted FX work has
                    // run.
                    sendOkResponse(exchange);

                } else if (StringUtils.equals(command, "setaccount")) {
                    final String accountId = parameterMap.get("account");
                    // The license request runs synchronously on the HTTP handler thread, so the
                    // reply for this command waits for it.
                    final PrileliaLicense license = LicenseServerManager.INSTANCE.requestLicense(accountId, 5);
                    Platform.runLater(() -> {
                        // The callback fills the import dialog's controller with the license's
                        // name, the account id and the license itself.
                        DialogUtils.openDialog(modularLayout.bundle.getString("importlicense"),
                                "/com/prilelia/desktop/controller/licenseimport.fxml", modularLayout, (final LicenseImportController controller) -> {
                                    // Set the default name and account for this import
                                    controller.setName(license.getFullName());
                                    controller.setAccountID(accountId);
                                    controller.setLicense(license);
                                }, true);
                    });
                    sendOkResponse(exchange);
                }
            });

            // dumpAllThreads(true, true) also collects locked monitors and synchronizers, and each
            // thread's header line is followed by every frame of its stack.
            server.createContext("/stacktrace", exchange -> {
                final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                final ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
                StringBuilder stackTraceContent = new StringBuilder();
                for (ThreadInfo threadInfo : threadInfos) {
                    stackTraceContent.append("Thread ").append(threadInfo.toString()).append("\n");
                    for (StackTraceElement stackTraceElement : threadInfo.getStackTrace()) {
                        stackTraceContent.append(stackTraceElement.toString()).append("\n");
                    }
                }

                // This header lets browser scripts from any origin read the response.
                exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
                exchange.sendResponseHeaders(200, stackTraceContent.length());
                OutputStream outputStream = exchange.getResponseBody();
                outputStream.write(stackTraceContent.toString().getBytes());
                outputStream.close();
            });
            // Starting comes after both contexts are registered, so no request arrives before its
            // handler exists.
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a simple response to the browser to indicate the command has been executed
     * @param exchange the HTTP transaction
     */
    private static void sendOkResponse(final HttpExchange exchange) throws IOException {
        String response = "OK";

        // As with the stack trace reply, any origin may read this response from a browser script.
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");

        // The declared length of 2 matches the bytes written because "OK" is ASCII, and closing
        // the body stream completes the exchange.
        exchange.sendResponseHeaders(200, response.length());
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(response.getBytes());
        outputStream.close();
    }
}
