// Stand-in for the host kernel: an MQTT topic name or filter.
package com.aws.greengrass.mqttclient;

public class MqttTopic {
    private final String[] levels;

    public MqttTopic(String topic) {
        this.levels = topic.split("/", -1);
    }

    /**
     * True when this filter matches every topic the other one names: + is one level, # the rest.
     */
    public boolean isSupersetOf(MqttTopic other) {
        for (int i = 0; i < levels.length; i++) {
            if ("#".equals(levels[i])) {
                return true;
            }
            if (i >= other.levels.length || !"+".equals(levels[i]) && !levels[i].equals(other.levels[i])) {
                return false;
            }
        }
        return levels.length == other.levels.length;
    }
}
