package com.evsafen.fd.logging.logback.appender.errorlog;

/**
 * The address of one Flume agent, given as host:port.
 */
class WRemoteErrorLogAgent {
    private final String host;
    private final int port;

    private WRemoteErrorLogAgent(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Null when the text is not host:port with a port number.
     */
    static WRemoteErrorLogAgent fromString(String text) {
        // The split is at the last colon, so "a:b:41414" gives host "a:b". Text with no colon, or
        // a colon at index 0, is rejected. The port range is not checked.
        int colon = text.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            return new WRemoteErrorLogAgent(text.substring(0, colon).trim(), Integer.parseInt(text.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
