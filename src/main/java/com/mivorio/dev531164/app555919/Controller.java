package com.mivorio.dev531164.app555919;

/**
 * Implementations should report not ready once release has run.
 */
public interface Controller {

    /**
     * Determines if the controller is ready for use.
     *
     * @return {@code true} if this controller is ready, {@code false}
     *         otherwise.
     */
    boolean isReady();

    /**
     * Releases the resources used by this controller.
     */
    void release();

}
