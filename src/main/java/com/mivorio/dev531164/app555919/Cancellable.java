/*
 * Declares a cancel operation that may interrupt work already running.
 */
package com.mivorio.dev531164.app555919;

public interface Cancellable {

    boolean cancel(boolean mayInterruptIfRunning);

}
