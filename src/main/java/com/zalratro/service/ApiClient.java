/*
 * Fetches JSON lists over HTTP: the licensed sheets, and the numbers one phone profile of a sheet
 * has to search. Both calls go through one generic GET that rejects any non-2xx status and decodes
 * the body with Jackson into the requested type.
 */
package com.zalratro.service;

import com.zalratro.model.ManagerSheet;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/**
 * The API that says which sheets are licensed and which numbers each profile has to search.
 */
public class ApiClient {
    /**
     * API_URL overrides the base address; when it is unset, requests go to localhost port 8081.
     * Paths are appended as they are, so the base should not end in a slash.
     */
    private final String baseUrl = Objects.requireNonNullElse(System.getenv("API_URL"), "http://localhost:8081");
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public List<ManagerSheet> getManagerSheet() throws IOException, InterruptedException {
        return get("/manager-sheet", new TypeReference<>() {});
    }

    public List<String> getTask(String sheetId, String phone) throws IOException, InterruptedException {
        // Both query values are URL-encoded, so a sheet id containing & or a space stays one
        // parameter; e.g. "a b" is sent as a+b.
        return get("/task?sheetId=" + URLEncoder.encode(sheetId, StandardCharsets.UTF_8)
                + "&phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8), new TypeReference<>() {});
    }

    private <T> T get(String path, TypeReference<T> type) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the status class: 200 to 299 give 2, so 204 passes, while
        // 302 or 404 throw an IOException naming the path and the status.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("GET " + path + " >> HTTP " + response.statusCode());
        }
        // The TypeReference carries the full generic type, so list elements decode to ManagerSheet
        // or String instead of to maps.
        return objectMapper.readValue(response.body(), type);
    }
}
