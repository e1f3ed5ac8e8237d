package app.quavavik;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Every endpoint is built from BASE_URL, so changing it moves all calls, including token renewal.
 */
@Environment(EnvType.CLIENT)
public class Constants {
    // Base URL for all API calls, set with the system property quavavik.baseUrl
    public static final String BASE_URL = System.getProperty("quavavik.baseUrl", "https://www.mapmarker.example");
    
    // API endpoints
    public static final String API_LINK_TOKEN = BASE_URL + "/api/fabric/link-token";
    public static final String API_RENEW_TOKEN = BASE_URL + "/api/fabric/renew-token";
    public static final String API_MAPS = BASE_URL + "/api/fabric/maps";
    public static final String API_PINS_ADD = BASE_URL + "/api/fabric/pins/add";
}
