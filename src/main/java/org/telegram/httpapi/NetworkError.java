package org.telegram.httpapi;

/**
 * Why a request got no answer.
 */
public enum NetworkError {
    UNREACHABLE,
    UNREADABLE_RESPONSE
}
