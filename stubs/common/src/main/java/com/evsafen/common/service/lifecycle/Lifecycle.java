// Stand-in for the maker's shared library (com.evsafen.common.service.lifecycle): a part the container starts and stops.
package com.evsafen.common.service.lifecycle;

public interface Lifecycle {
    void start() throws Throwable;

    void stop() throws Throwable;
}
