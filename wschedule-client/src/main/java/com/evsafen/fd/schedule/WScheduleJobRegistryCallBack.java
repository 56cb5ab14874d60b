/*
 * Receives the outcome of a registry register or unregister call.
 */
package com.evsafen.fd.schedule;

public interface WScheduleJobRegistryCallBack {

    void onComplete();

    void onError(Throwable t);

}
