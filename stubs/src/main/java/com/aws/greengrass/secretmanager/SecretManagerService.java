// Stand-in for the host kernel: a secret service answering from its own configuration.
package com.aws.greengrass.secretmanager;

import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.ImplementsService;
import com.aws.greengrass.lifecyclemanager.PluginService;
import com.aws.greengrass.util.Coerce;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

@ImplementsService(name = "aws.greengrass.SecretManager")
public class SecretManagerService extends PluginService {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public SecretManagerService(Topics topics) {
        super(topics);
    }

    /**
     * Reads {"SecretId": id} and answers {"SecretId": id, "SecretString": value} from
     * configuration.secrets, or an error for an unknown id.
     */
    public byte[] getSecret(String source, byte[] request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            // The value comes from this service's own configuration rather than from AWS Secrets
            // Manager, which the real component fetches from and caches.
            JsonNode id = MAPPER.readTree(request).path("SecretId");
            String value = Coerce.toString(config.find(CONFIGURATION_CONFIG_KEY, "secrets", id.asText()));
            answer.put("SecretId", id.asText());
            if (value == null) {
                answer.put("Status", 404);
                answer.put("Message", "Secret not found: " + id.asText());
            } else {
                answer.put("SecretString", value);
            }
            return MAPPER.writeValueAsBytes(answer);
        } catch (IOException e) {
            return ("{\"Status\":400,\"Message\":\"Bad request\"}").getBytes();
        }
    }
}
