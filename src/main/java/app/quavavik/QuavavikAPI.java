package app.quavavik;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Static HTTP helpers. A call carrying a token retries once after a 401 whose JSON errorCode is
 * TOKEN_EXPIRED, renewing the token first.
 */
@Environment(EnvType.CLIENT)
public class QuavavikAPI {
    private static final Gson gson = new Gson();
    /**
     * Reading this triggers QuavavikClient's static initialization, so both classes share the same
     * ConfigManager instance.
     */
    private static ConfigManager config = QuavavikClient.config;
    
    @Environment(EnvType.CLIENT)
    public static class ApiResponse {
        /**
         * success is true only for status 200 to 299. For status 400 and above, body holds the
         * error stream's text.
         */
        public final int statusCode;
        public final String body;
        public final boolean success;
        
        public ApiResponse(int statusCode, String body, boolean success) {
            this.statusCode = statusCode;
            this.body = body;
            this.success = success;
        }
    }
    
    /**
     * Thrown when an expired token could not be renewed.
     */
    @Environment(EnvType.CLIENT)
    public static class TokenExpiredException extends Exception {
        public TokenExpiredException(String message) {
            super(message);
        }
    }
    
    /**
     * Makes an API call with automatic token renewal on expiration.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param requiresAuth Whether this endpoint requires authentication
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCall(String endpoint, JsonObject data, boolean requiresAuth) 
            throws IOException, TokenExpiredException {
        // Always POST, with renewal allowed and no uuid header.
        return makeApiCall(endpoint, data, requiresAuth, true); // POST request
    }
    
    /**
     * Makes an API call with optional UUID header.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param requiresAuth Whether this endpoint requires authentication
     * @param playerUuid The player UUID to include in uuid header (optional)
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCall(String endpoint, JsonObject data, boolean requiresAuth, String playerUuid) 
            throws IOException, TokenExpiredException {
        return makeApiCall(endpoint, data, requiresAuth, true, playerUuid); // POST request
    }
    
    /**
     * Makes an API call using a specific token with optional UUID header.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param token The specific token to use for authentication
     * @param playerUuid The player UUID to include in uuid header (optional)
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCallWithToken(String endpoint, JsonObject data, String token, String playerUuid) 
            throws IOException, TokenExpiredException {
        // A null or empty token sends no Authorization header and disables renewal.
        return makeApiCallWithToken(endpoint, data, token, true, playerUuid);
    }
    
    /**
     * Makes a GET API call with automatic token renewal on expiration.
     * @param endpoint The API endpoint URL
     * @param requiresAuth Whether this endpoint requires authentication
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeGetApiCall(String endpoint, boolean requiresAuth) 
            throws IOException, TokenExpiredException {
        return makeGetApiCall(endpoint, requiresAuth, true);
    }
    
    /**
     * Makes a GET API call with automatic token renewal on expiration and control over retry behavior.
     * @param endpoint The API endpoint URL
     * @param requiresAuth Whether this endpoint requires authentication
     * @param allowRenewal Whether to allow token renewal on 401 errors
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeGetApiCall(String endpoint, boolean requiresAuth, boolean allowRenewal) 
            throws IOException, TokenExpiredException {
        // When requiresAuth is false, no header is sent and the renewal branch is skipped.
        String token = requiresAuth ? config.getToken() : null;
        ApiResponse response = makeSingleApiCall(endpoint, null, token, "GET");
        
        // If we get a 401 with TOKEN_EXPIRED, try to renew and retry once
        if (response.statusCode == 401 && requiresAuth && allowRenewal) {
            JsonObject errorResponse = parseJsonResponse(response.body);
            if (errorResponse != null && "TOKEN_EXPIRED".equals(getStringProperty(errorResponse, "errorCode"))) {
                System.out.println("Token expired, attempting renewal...");
                
                // Attempt token renewal
                if (renewToken()) {
                    // Retry the original request with new token
                    String newToken = config.getToken();
                    System.out.println("Token renewed, retrying original request...");
                    // The token is read back from config because renewToken stores the new one
                    // there.
                    return makeSingleApiCall(endpoint, null, newToken, "GET");
                } else {
                    // Token renewal failed, clear invalid token and show renewal message
                    config.clearToken();
                    // The token is cleared before the notice and exception, so later hasToken()
                    // calls report false.
                    showTokenRenewalFailedMessage();
                    throw new TokenExpiredException("Token renewal failed");
                }
            }
        }
        
        return response;
    }

    
    /**
     * Makes an API call with automatic token renewal and control over retry behavior.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param requiresAuth Whether this endpoint requires authentication
     * @param allowRenewal Whether to allow token renewal on 401 errors
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCall(String endpoint, JsonObject data, boolean requiresAuth, boolean allowRenewal) 
            throws IOException, TokenExpiredException {
        return makeApiCall(endpoint, data, requiresAuth, allowRenewal, null);
    }
    
    /**
     * Makes an API call with automatic token renewal, optional UUID header, and control over retry behavior.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param requiresAuth Whether this endpoint requires authentication
     * @param allowRenewal Whether to allow token renewal on 401 errors
     * @param playerUuid The player UUID to include in uuid header (optional)
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCall(String endpoint, JsonObject data, boolean requiresAuth, boolean allowRenewal, String playerUuid) 
            throws IOException, TokenExpiredException {
        String token = requiresAuth ? config.getToken() : null;
        return makeApiCallWithToken(endpoint, data, token, allowRenewal, playerUuid);
    }
    
    /**
     * Makes an API call with a specific token, optional UUID header, and control over retry behavior.
     * @param endpoint The API endpoint URL
     * @param data The request body as JsonObject
     * @param token The specific token to use for authentication
     * @param allowRenewal Whether to allow token renewal on 401 errors
     * @param playerUuid The player UUID to include in uuid header (optional)
     * @return ApiResponse with the result
     * @throws IOException if the request fails
     * @throws TokenExpiredException if token renewal fails
     */
    public static ApiResponse makeApiCallWithToken(String endpoint, JsonObject data, String token, boolean allowRenewal, String playerUuid) 
            throws IOException, TokenExpiredException {
        // Auth is inferred from the token itself. After renewal, the retry uses the token from
        // config, not the token argument.
        boolean requiresAuth = (token != null && !token.isEmpty());
        ApiResponse response = makeSingleApiCall(endpoint, data, token, "POST", playerUuid);
        
        // If we get a 401 with TOKEN_EXPIRED, try to renew and retry once
        if (response.statusCode == 401 && requiresAuth && allowRenewal) {
            JsonObject errorResponse = parseJsonResponse(response.body);
            if (errorResponse != null && "TOKEN_EXPIRED".equals(getStringProperty(errorResponse, "errorCode"))) {
                System.out.println("Token expired, attempting renewal...");
                
                // Attempt token renewal
                if (renewToken()) {
                    // Retry the original request with new token
                    String newToken = config.getToken();
                    System.out.println("Token renewed, retrying original request...");
                    return makeSingleApiCall(endpoint, data, newToken, "POST", playerUuid);
                } else {
                    // Token renewal failed, clear invalid token and show renewal message
                    config.clearToken();
                    showTokenRenewalFailedMessage();
                    throw new TokenExpiredException("Token renewal failed");
                }
            }
        }
        
        return response;
    }

    /**
     * Makes a single API call without retry logic.
     */
    private static ApiResponse makeSingleApiCall(String endpoint, JsonObject data, String token) throws IOException {
        return makeSingleApiCall(endpoint, data, token, "POST");
    }
    
    /**
     * Makes a single API call without retry logic with specified HTTP method.
     */
    private static ApiResponse makeSingleApiCall(String endpoint, JsonObject data, String token, String method) throws IOException {
        return makeSingleApiCall(endpoint, data, token, method, null);
    }
    
    /**
     * Makes a single API call without retry logic with specified HTTP method and optional UUID.
     */
    private static ApiResponse makeSingleApiCall(String endpoint, JsonObject data, String token, String method, String playerUuid) throws IOException {
        // Each of connect and read times out after 10000 ms, which is 10 s.
        URL url = new URL(endpoint);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        
        // Add authentication header if token is provided
        if (token != null && !token.isEmpty()) {
            con.setRequestProperty("Authorization", "Bearer " + token);
        }
        
        // Add uuid header if player UUID is provided
        if (playerUuid != null && !playerUuid.isEmpty()) {
            con.setRequestProperty("uuid", playerUuid);
        }
        
        // Only POST and PUT send a body. For other methods data is ignored, and a null data sends
        // nothing.
        if ("POST".equals(method) || "PUT".equals(method)) {
            con.setDoOutput(true);
            if (data != null) {
                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
        }
        
        // Connection failures and timeouts surface as IOException from here or from the read
        // below.
        int responseCode = con.getResponseCode();
        StringBuilder response = new StringBuilder();
        
        // Statuses of 400 and above are read from the error stream, others from the input stream.
        // An error with no body has no error stream and reads as an empty body.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(responseCode >= 400 ? Objects.requireNonNullElse(con.getErrorStream(), InputStream.nullInputStream()) : con.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one string.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        }
        
        return new ApiResponse(responseCode, response.toString(), responseCode >= 200 && responseCode < 300);
    }
    
    /**
     * Attempts to renew the authentication token.
     * @return true if renewal was successful, false otherwise
     * @throws IOException if the renewal endpoint can't be reached, leaving the token in place
     */
    private static boolean renewToken() throws IOException {
        try {
            String expiredToken = config.getToken();
            if (expiredToken == null || expiredToken.isEmpty()) {
                System.err.println("No token available for renewal");
                return false;
            }
            
            System.out.println("Calling token renewal endpoint...");
            ApiResponse response = makeSingleApiCall(
                Constants.API_RENEW_TOKEN,
                null,
                expiredToken
            );
            
            if (response.success) {
                JsonObject jsonResponse = parseJsonResponse(response.body);
                if (jsonResponse != null && jsonResponse.has("token")) {
                    String newToken = jsonResponse.get("token").getAsString();
                    String username = getStringProperty(jsonResponse, "username");
                    
                    // Store the new token
                    config.setToken(newToken);
                    
                    System.out.println("Token renewed successfully for user: " + username);
                    return true;
                } else {
                    System.err.println("Token renewal response missing token field");
                    return false;
                }
            } else {
                System.err.println("Token renewal failed with status: " + response.statusCode);
                if (response.body != null && !response.body.isEmpty()) {
                    System.err.println("Error response: " + response.body);
                }
                return false;
            }
            
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            System.err.println("Error during token renewal: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Shows a message to the user that they need to re-link their account.
     */
    private static void showTokenRenewalFailedMessage() {
        // Chat lines are posted through client.execute, so this can be called from the refresh
        // worker thread. Nothing is shown if field_1724 is null when the task runs.
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_43470("§cYour QuavaVik account link has expired."),
                    false
                );
                client.field_1724.method_7353(
                    class_2561.method_43470("§7Please visit your account settings at"),
                    false
                );
                client.field_1724.method_7353(
                    class_2561.method_43470("§bhttps://www.mapmarker.example/account"),
                    false
                );
                client.field_1724.method_7353(
                    class_2561.method_43470("§7and generate a new link code, then use the"),
                    false
                );
                client.field_1724.method_7353(
                    class_2561.method_43470("§e/link§7 command in-game."),
                    false
                );
            }
        });
    }
    
    /**
     * Returns null for an empty body, for non-JSON, and for JSON that is not an object. Callers
     * treat all three as having no error code.
     */
    private static JsonObject parseJsonResponse(String responseBody) {
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(responseBody).getAsJsonObject();
        } catch (Exception e) {
            System.err.println("Failed to parse JSON response: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Returns null when the property is absent or JSON null.
     */
    private static String getStringProperty(JsonObject json, String property) {
        if (json != null && json.has(property) && !json.get(property).isJsonNull()) {
            return json.get(property).getAsString();
        }
        return null;
    }
}
