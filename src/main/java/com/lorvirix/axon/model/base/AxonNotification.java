/*
 * Carries an optional Fault and a string-to-string info map, which Gson reads and writes under the
 * names "fault" and "info". Instances are made through the builder: addFault and addInfo chain on
 * one builder, and build moves its fault and info map into a new notification.
 */
package com.lorvirix.axon.model.base;

import com.google.gson.annotations.SerializedName;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.Fault;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Notification carrying an optional fault and key/value info.
 */
public class AxonNotification implements Serializable {
    @SerializedName(value = "fault")
    public Fault fault;
    @SerializedName(value = "info")
    public HashMap<String, String> info = new HashMap<>();

    public static AxonNotificationBuilder builder() {
        return new AxonNotificationBuilder();
    }

    public Fault getFault() {
        return fault;
    }

    public HashMap<String, String> getInfo() {
        return info;
    }

    public static class AxonNotificationBuilder {
        public Fault fault;
        public HashMap<String, String> info = new HashMap<>();

        private AxonNotificationBuilder() {

        }

        public AxonNotificationBuilder addFault(Fault fault) {
            this.fault = fault;
            return this;
        }

        /**
         * A null key or value is never stored; assertDebugMode is called instead, and the builder
         * is still returned so chaining goes on.
         */
        public AxonNotificationBuilder addInfo(String key, String value) {
            if (key == null || value == null) {
                AxonUtils.assertDebugMode("Key and value cannot be null");
            } else {
                this.info.put(key, value);
            }
            return this;
        }

        public AxonNotification build() {
            AxonNotification axonNotification = new AxonNotification();
            axonNotification.fault = fault;
            // The builder's map is assigned, not copied, so later addInfo calls on the same
            // builder also show up in this notification.
            axonNotification.info = info;
            return axonNotification;
        }
    }
}
