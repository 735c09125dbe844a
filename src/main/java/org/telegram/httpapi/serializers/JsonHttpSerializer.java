/*
 * Jackson-based HttpSerializer that writes JSON. One ObjectMapper is reused for every call. Any
 * Signable is signed through SigningManager just before it is written.
 */
package org.telegram.httpapi.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.telegram.httpapi.SigningManager;
import org.telegram.httpapi.bean.Signable;

public class JsonHttpSerializer implements HttpSerializer {

    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String serialize(Object data) throws JsonProcessingException {
        if (data instanceof Signable) {
            // Signing changes the object before it is written, so whatever the signing sets is
            // part of the JSON. Objects that are not Signable are written unchanged.
            SigningManager.getInstance().sign((Signable) data);
        }
        return mapper.writeValueAsString(data);
    }

    @Override
    public Object deserialize(String data, TypeReference valueType) throws IOException {
        // valueType carries the full generic type, for example ApiResult<WalletParameters>, so the
        // body comes back typed rather than as a map.
        return mapper.readValue(data, valueType);
    }
}
