/*
 * Endpoint URLs of the ShapeShift web API, all built on one base; callers append path segments
 * such as a coin pair or an address.
 */
package org.telegram.ShapeShift;

public final class ShapeShiftApiUrl
{
    public static final String URL_API_BASE = "https://shapeshift.io/";
    public static final String URL_MARKET_INFO = URL_API_BASE + "marketinfo/";
    public static final String URL_VALIDATE_ADDRESS = URL_API_BASE + "validateAddress/";
    public static final String URL_GET_COINS = URL_API_BASE + "getcoins/";
    public static final String URL_SHIFT = URL_API_BASE + "shift/";
}
