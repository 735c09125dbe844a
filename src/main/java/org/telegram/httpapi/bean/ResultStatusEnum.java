/*
 * Values of ApiResult's error field; the manager treats only SUCCESS as success.
 */
package org.telegram.httpapi.bean;

public enum ResultStatusEnum {
    SUCCESS,
    EMPTY_PARAMETER,
    INVALID_WALLET_ADDRESS,
    INTERNAL_ERROR,
    METHOD_NOT_SUPPORTED,
    INVALID_SIGN_PARAM;

}
