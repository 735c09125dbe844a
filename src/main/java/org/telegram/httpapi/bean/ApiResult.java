/*
 * Generic envelope that Jackson fills through its setters. Unknown JSON properties are dropped,
 * and T is whatever body type the reader supplies.
 */
package org.telegram.httpapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Every StartChat API answer: a status, its message and the body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResult<T> {
    /**
     * Holds a ResultStatusEnum value; errorMessage carries the text that goes with it.
     */
    private ResultStatusEnum error;
    private String errorMessage;
    private T body;

    public ResultStatusEnum getError() {
        return error;
    }

    public void setError(ResultStatusEnum error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
