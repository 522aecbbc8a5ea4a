/*
 * Subclasses the Paho in-memory persistence unchanged, so in-flight message state lasts only as
 * long as this process.
 */
package persistence;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Where the MQTT client keeps its in-flight QoS 1 messages (outgoing publishes and the state of
 * received ones) while a connection lives: in this process's memory. The broker keeps the
 * session itself (the client connects with cleanSession false), so messages sent while the
 * device is away are delivered on the next connection.
 */
public class MqttPersistence extends MemoryPersistence {
    public MqttPersistence() {
        super();
    }
}
