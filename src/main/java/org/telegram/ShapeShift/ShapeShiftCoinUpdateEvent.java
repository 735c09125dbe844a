/*
 * Listener called on the main thread after a coin's details are refreshed.
 */
package org.telegram.ShapeShift;

public interface ShapeShiftCoinUpdateEvent
{
    void coinUpdateEvent(ShapeShiftCoin coin);
}
