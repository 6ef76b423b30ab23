/*
 * Starts a phone verification by posting a JSON body to the service's verifications endpoint and
 * reporting the outcome through a Callback. Every call is queued on one shared single-thread
 * executor, so requests run one at a time in the order they were submitted. Callbacks run on that
 * worker thread, not on the caller's. The API key is sent in a Bearer header, and the project id,
 * phone and purpose go in the body.
 */
package com.syvivik.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SyvivikApiClient {

    /**
     * Implementations must expect to be called from the background worker thread.
     */
    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(String code, String message);
    }

    /**
     * Shared by all calls; with one worker thread, a slow request delays every request queued
     * after it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private SyvivikApiClient() {}

    public static void startVerification(String fullPhone, String purpose, String referenceId, Callback cb) {
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(AgentConfig.BASE_URL + "/secure-api/v1/verifications");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Connect and read each have their own 20-second limit, so one request can wait up
                // to about 40 seconds.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + AgentConfig.API_KEY);

                JSONObject body = new JSONObject();
                body.put("projectId", AgentConfig.PROJECT_ID);
                body.put("phone", fullPhone);
                body.put("countryCode", "IQ");
                body.put("purpose", purpose);
                body.put("returnUrl", AgentConfig.BASE_URL + "/demo/result");
                body.put("cancelUrl", AgentConfig.BASE_URL + "/demo/result?status=failed");
                // referenceId is sent trimmed, and it is left out entirely when null or blank.
                if (referenceId != null && !referenceId.trim().isEmpty()) {
                    body.put("referenceId", referenceId.trim());
                }

                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                }

                // Statuses of 400 and above have their body read from the error stream, so the
                // service's JSON error message can still be used.
                int code = connection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        code >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                        StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                // A body that is not JSON throws here and is reported through the catch below with
                // code "NETWORK".
                JSONObject resp = new JSONObject(sb.toString());
                // HTTP 200 with success false is still an error, e.g. returning the body's code or
                // "API_ERROR" when that code is missing.
                if (code >= 400 || !resp.optBoolean("success", false)) {
                    String errCode = resp.optString("code", "API_ERROR");
                    String msg = resp.optString("message", "Could not start verification");
                    cb.onError(errCode, msg);
                    return;
                }

                JSONObject data = resp.optJSONObject("data");
                // A missing data object becomes an empty one, so callers see an empty verifyUrl
                // instead of null.
                cb.onSuccess(data != null ? data : new JSONObject());
            } catch (Exception e) {
                // Any exception, including JSON parse errors, is reported as "NETWORK" with its
                // message or a default message.
                cb.onError("NETWORK", e.getMessage() != null ? e.getMessage() : "Network error");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
