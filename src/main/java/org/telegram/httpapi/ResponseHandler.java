package org.telegram.httpapi;

/**
 * Answer of one request, always called on the main thread: success for a 2xx answer with the
 * parsed body, error for any other code, failure when no answer came at all.
 */
public interface ResponseHandler<T> {

    void success(T result, HttpResponse response);

    void error(String message, HttpResponse response);

    void failure(NetworkError error);
}
