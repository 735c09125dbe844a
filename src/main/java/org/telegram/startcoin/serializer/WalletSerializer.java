/*
 * Declares an empty public class with no fields or methods yet.
 */
package org.telegram.startcoin.serializer;

public class WalletSerializer {

}
