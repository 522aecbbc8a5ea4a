// Stand-in for firebase-messaging's RemoteMessage (Firebase is not served here): a message holding
// the data map its sender gives (through the constructor or the Builder), with the envelope fields
// that the callers log and de-duplicate by.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final String collapseKey;
    private final long sentTime;
    private final int ttl;

    /**
     * A data message with only a payload, as it arrives from the push server without envelope
     * options; it is stamped with the time it is made.
     */
    public RemoteMessage(Map<String, String> data) {
        // firebase-messaging's public constructor takes a Bundle; this Map one stamps sentTime
        // with the local clock, where the library reads google.sent_time.
        this(data, null, null, null, null, null, System.currentTimeMillis(), 0);
    }

    private RemoteMessage(Map<String, String> data, String from, String to, String messageId,
                          String messageType, String collapseKey, long sentTime, int ttl) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.collapseKey = collapseKey;
        this.sentTime = sentTime;
        this.ttl = ttl;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();
        private String from;
        private String messageId;
        private String messageType;
        private String collapseKey;
        private int ttl;

        /**
         * @param to the receiver, e.g. a registration token
         */
        public Builder(String to) {
            // A null or empty receiver is accepted, unlike firebase-messaging's Builder, which
            // throws IllegalArgumentException.
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder clearData() {
            data.clear();
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey = collapseKey;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public RemoteMessage build() {
            // sentTime is the build time here; the library's Builder sets none, so its getSentTime
            // gives 0.
            return new RemoteMessage(data, from, to, messageId, messageType, collapseKey,
                    System.currentTimeMillis(), ttl);
        }
    }
}
