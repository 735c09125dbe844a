/*
 * Callback for a requested deposit address; the address is null when the service replies with an
 * error.
 */
package org.telegram.ShapeShift;

public interface ShapeShiftDepositAddressEvent
{
    void depositAddressEvent(ShapeShiftCoin depositCoin, ShapeShiftCoin withdrawCoin, String depositAddress);
}
