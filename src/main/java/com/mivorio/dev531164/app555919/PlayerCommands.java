package com.mivorio.dev531164.app555919;

/**
 * Commands a player may or may not support for the source it holds (AudioService.Player).
 */
final class PlayerCommands {

    enum Command {
        /** Not for a live stream, which has no length to seek in. */
        SEEK_TO
    }

    /**
     * Only a holder for Command; never instantiated.
     */
    private PlayerCommands() {
    }
}
