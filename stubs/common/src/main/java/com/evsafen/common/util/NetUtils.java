// Stand-in for the maker's shared library (com.evsafen.common.util): free local ports.
package com.evsafen.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class NetUtils {
    private static final int MAX_PORT = 65535;

    /**
     * A port that the system reports free now.
     */
    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first free port from the given one upwards.
     */
    public static int getAvailablePort(int from) {
        for (int port = Math.max(from, 1); port <= MAX_PORT; port++) {
            try (ServerSocket ignored = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
        return getAvailablePort();
    }
}
