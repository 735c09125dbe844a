/*
 * Listener told after each successful refresh of a market's rate, limits and fee.
 */
package org.telegram.ShapeShift;

public interface ShapeShiftMarketUpdateEvent
{
    void marketUpdateEvent(ShapeShiftMarket market);
}
