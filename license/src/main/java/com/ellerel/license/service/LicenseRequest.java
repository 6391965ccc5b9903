/*
 * Sends the library's two calls to the license server: activation and error report. newBody fills
 * the fields both calls share, which are the API version, action, software, version, release date
 * and this machine's product ID. Each caller then adds its own fields and hands the map to post.
 * post serialises the map with Jackson, sends it on the shared HttpClient and turns every failure,
 * including a non-200 status, into a LicenseException. activate lets that exception propagate,
 * while sendErrorMessage catches it.
 */
package com.ellerel.license.service;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.service.type.LicenseActivationData;
import com.ellerel.license.service.type.LicenseBasicData;
import com.ellerel.license.service.type.LicenseData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests to the license server at the configured URL (LicenseBasicData.getUrl): each is a JSON
 * POST, and only an HTTP 200 answer counts as success.
 */
final class LicenseRequest {
    private static final Logger log = LoggerFactory.getLogger(LicenseRequest.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client serves every request with a 10-second connect timeout; post adds a 30-second
     * overall timeout to each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private LicenseRequest() {
    }

    /**
     * Returns the license xml the server issues for the activation data.
     */
    static String activate(LicenseActivationData activation, LicenseBasicData basic) {
        Map<String, Object> body = newBody("activate", basic);
        body.put("serial", activation.getSerial());
        body.put("activationCode", activation.getActivationCode());
        body.put("distributor", activation.getDistributor());
        body.put("endUser", activation.getEndUser());
        return post(basic.getUrl(), body);
    }

    /**
     * Best effort: a failure to report is only logged.
     */
    static void sendErrorMessage(String message, LicenseData data, LicenseBasicData basic) {
        try {
            Map<String, Object> body = newBody("error", basic);
            body.put("message", message);
            // A null license is still reported, with an empty serial.
            body.put("serial", data == null ? "" : data.getSerial());
            post(basic.getUrl(), body);
        } catch (RuntimeException e) {
            log.warn("Failed to report license error: {}", e.getMessage());
        }
    }

    private static Map<String, Object> newBody(String action, LicenseBasicData basic) {
        // Insertion order is kept, so the JSON fields come out in the order they are put here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("api", LicenseHandler.API_VERSION);
        body.put("action", action);
        body.put("software", basic.getSoftware());
        body.put("version", basic.getVersion());
        body.put("releaseDate", basic.getReleaseDate());
        // Computed again for each request; it is "" when MyPCData can read neither a machine id
        // nor a host name.
        body.put("productID", MyPCData.getPid());
        return body;
    }

    private static String post(String url, Map<String, Object> body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                log.error("License server {} answered {}: {}", url, response.statusCode(), response.body());
                // The trimmed response body goes into the exception message, which
                // LicenseException says is shown to the user.
                throw new LicenseException("License server refused the request (HTTP " + response.statusCode() + "): " + response.body().trim());
            }
            return response.body();
        } catch (JsonProcessingException e) {
            throw new LicenseException("Failed to build license request", e);
        } catch (IOException | IllegalArgumentException e) {
            log.error("License server {} not reachable", url, e);
            throw new LicenseException("License server not reachable: " + url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack still see the
            // interruption after it is wrapped.
            Thread.currentThread().interrupt();
            throw new LicenseException("License server request interrupted", e);
        }
    }
}
