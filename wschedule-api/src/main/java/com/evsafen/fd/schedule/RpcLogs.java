package com.evsafen.fd.schedule;

import java.io.Serializable;

/**
 * Log lines of a task fetched from a client; clients no longer keep them, so none is ever filled.
 */
public class RpcLogs implements Serializable {
    /**
     * The fixed id keeps serialized instances compatible across builds, even with no fields.
     */
    private static final long serialVersionUID = 42L;
}
