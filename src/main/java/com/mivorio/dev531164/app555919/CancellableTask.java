/*
 * Marks a type as a cancellable task, adding no members to Cancellable.
 */
package com.mivorio.dev531164.app555919;

public interface CancellableTask extends Cancellable {

}
