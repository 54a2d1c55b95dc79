/*
 * Gson-mapped response listing events from the list key. Each Event carries a name, a numeric
 * date, free-form string parameters and a product id.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class EventListResponse extends BaseResponse {

    private static final long serialVersionUID = -4288326571466446913L;

    @SerializedName("list")
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }

    /**
     * Plain nested holder filled by Gson. accountId is deserialized but has no accessor.
     */
    public static class Event {

        @SerializedName("account_id")
        private String accountId;

        @SerializedName("event_name")
        private String eventName;

        /**
         * Raw numeric value from the server; no unit conversion happens here.
         */
        @SerializedName("event_date")
        private long eventDate;

        @SerializedName("params")
        private Map<String, String> params;

        @SerializedName("product_id")
        private String productId;

        public String getEventName() {
            return eventName;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public String getProductId() {
            return productId;
        }

        public long getEventDate() {
            return eventDate;
        }
    }
}
