/*
 * Decodes an invocation's client context in two steps: the base64 text becomes bytes, then Jackson
 * binds that JSON object onto this class. Only the custom string map is kept, and unknown keys are
 * ignored.
 */
package com.aws.greengrass.lambdamanager.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * The client context of an invocation: base64 of a JSON object such as {"custom":{"subject":"a/b"}}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientContext {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Map<String, String> custom = new HashMap<>();

    /**
     * Reads a client context.
     *
     * @param encoded base64 of the JSON
     * @return the client context
     * @throws IOException when it is not base64 of a JSON object
     */
    public static ClientContext fromBase64EncodedString(String encoded) throws IOException {
        byte[] json;
        try {
            json = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException("Client context is not base64", e);
        }
        // MAPPER is shared across calls. A JSON object without a custom key leaves the default
        // empty map in place.
        return MAPPER.readValue(json, ClientContext.class);
    }
}
