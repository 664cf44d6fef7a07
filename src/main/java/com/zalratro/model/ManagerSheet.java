package com.zalratro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A licensed sheet as the API lists it: its id and its phone profiles, comma-separated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagerSheet {
    private String id;
    /**
     * Several profiles joined by commas, e.g. "12345,0900000008"; nothing splits them here.
     */
    private String phone;

    public ManagerSheet() {
    }

    public ManagerSheet(String id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }
}
