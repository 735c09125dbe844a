/*
 * Turns request objects into text and response text back into objects typed by a TypeReference.
 */
package org.telegram.httpapi.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

public interface HttpSerializer {
    String getContentType();

    String serialize(Object data) throws JsonProcessingException;

    Object deserialize(String data, TypeReference valueType) throws IOException;
}
