package org.telegram.startcoin;

/**
 * constants
 */
public class Constants {
}
