/*
 * Holds the service base URL, overridable by the syvivik.baseUrl system property, plus the API key
 * and project id constants.
 */
package com.syvivik.agent;

/**
 * SYVIVIK project credentials.
 */
public final class AgentConfig {
    public static final String BASE_URL = System.getProperty("syvivik.baseUrl", "https://api.example/syvivik");
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";

    private AgentConfig() {}
}
