/*
 * Callback receiving the coin, the checked address and whether the service accepted it.
 */
package org.telegram.ShapeShift;

public interface ShapeShiftAddressEvent
{
    void addressValidatedEvent(ShapeShiftCoin coin, String address, boolean isValid);
}
