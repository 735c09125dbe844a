package org.telegram.httpapi;

import android.content.Context;

import org.telegram.httpapi.serializers.JsonHttpSerializer;

/**
 * Gives a client that speaks JSON.
 */
public class HttpFactory {

    public static Http create(Context context) {
        return new Http(new JsonHttpSerializer());
    }
}
