/*
 * Keeps per-player settings (a token, a selected map id, an auto-run flag and a cached map list)
 * in JSON files under the quavavik config folder, one file per player id string. Almost every
 * public accessor first calls updateCurrentPlayer, which notices a change of player, writes the
 * old player's file, resets the fields and loads the new player's file. load reads the whole file
 * and writeConfig writes it, while getToken re-reads only the token from disk on each call.
 * refreshMaps fetches the map list through QuavavikAPI on a background thread, rebuilds
 * availableMaps under its lock and saves. That worker and callers share availableMaps and the
 * volatile isRefreshingMaps flag.
 */
package app.quavavik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class ConfigManager {
    /**
     * Resolved once from Fabric's config directory; the folder itself is only created by
     * writeConfig.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("quavavik");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String token = "";
    private String selectedMapId = "";
    /**
     * Written by the refresh thread and read by callers, so every iteration locks on the list
     * itself, as a synchronized list requires.
     */
    private final List<MapInfo> availableMaps = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so the reset in refreshMaps' finally block, done on the worker thread, is seen by
     * callers of isRefreshingMaps.
     */
    private volatile boolean isRefreshingMaps = false;
    private boolean autoRunMapsOnJoin = true;
    /**
     * Stays empty until a player instance exists; while empty, the shared config.json is used.
     */
    private String currentPlayerUuid = "";

    /**
     * For example, an id string "abc" gives config_abc.json, and an empty id gives config.json.
     */
    private Path getConfigPath() {
        if (currentPlayerUuid.isEmpty()) {
            return CONFIG_DIR.resolve("config.json");
        }
        return CONFIG_DIR.resolve("config_" + currentPlayerUuid + ".json");
    }
    
    /**
     * Does nothing while field_1724 is null or the id string is unchanged, so repeated calls are
     * cheap and settings stay tied to the file that was loaded.
     */
    private void updateCurrentPlayer() {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            String newUuid = player.method_5845();
            if (!newUuid.equals(currentPlayerUuid)) {
                // Player changed, save current config and load new one
                if (!currentPlayerUuid.isEmpty()) {
                    System.out.println("Player changed from " + currentPlayerUuid + " to " + newUuid + ", saving current config");
                    // Must be writeConfig, not save: save calls updateCurrentPlayer again, which
                    // would see the same mismatch and recurse. It runs before currentPlayerUuid
                    // changes, so the old values land in the old player's file.
                    writeConfig();
                }
                // Assigned before load so load's own updateCurrentPlayer call sees no change and
                // getConfigPath picks the new player's file.
                currentPlayerUuid = newUuid;
                // Clear token and map settings when player changes
                token = "";
                // Reset so a player with no file starts empty instead of inheriting the previous
                // player's token and maps; autoRunMapsOnJoin is not reset here.
                selectedMapId = "";
                availableMaps.clear();
                System.out.println("Loading config for player: " + currentPlayerUuid);
                load();
            }
        }
    }

    /**
     * Accepts only ids present in the cached map list; an unknown id leaves the selection
     * unchanged and writes nothing. setSelectedMapId below stores any id.
     */
    public void setSelectedMap(String id) {
        updateCurrentPlayer();
        if (getAvailableMaps().stream().anyMatch(map -> map.id.equals(id))) {
            this.selectedMapId = id;
            save();
        } else {
            System.err.println("Map ID not found in available maps: " + id);
        }
    }

    @Environment(EnvType.CLIENT)
    public static class MapInfo {
        public String id;
        public String name;
        public Long seed;
    }

    /**
     * Runs at class load of QuavavikClient, when there may be no player yet, so it can load the
     * shared config.json.
     */
    public ConfigManager() {
        load();
    }

    /**
     * A missing file returns early and leaves the fields as they are. A failure part-way through
     * keeps whatever was already assigned, including maps added before a bad entry.
     */
    public void load() {
        updateCurrentPlayer();
        Path configPath = getConfigPath();
        if (!Files.exists(configPath)) {
            return;
        }
        
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            token = root.has("token") ? root.get("token").getAsString() : "";
            selectedMapId = root.has("selectedMapId") ? root.get("selectedMapId").getAsString() : "";
            // A file without this key defaults to true.
            autoRunMapsOnJoin = root.has("autoRunMapsOnJoin") ? root.get("autoRunMapsOnJoin").getAsBoolean() : true;
            
            // Cleared only after the scalar fields parsed, so a file that fails earlier keeps the
            // previous list.
            availableMaps.clear();
            if (root.has("availableMaps")) {
                for (JsonElement elem : root.getAsJsonArray("availableMaps")) {
                    JsonObject mapObj = elem.getAsJsonObject();
                    MapInfo map = new MapInfo();
                    map.id = mapObj.get("id").getAsString();
                    map.name = mapObj.get("name").getAsString();
                    
                    // Handle seed safely - it may be stored as a string
                    if (mapObj.has("seed") && !mapObj.get("seed").isJsonNull()) {
                        // getAsString accepts both a number and a string, so 42 and " 42 " both
                        // parse to 42, while "abc" gives null with a logged message.
                        String seedStr = mapObj.get("seed").getAsString().trim();
                        if (!seedStr.isEmpty()) {
                            try {
                                map.seed = Long.parseLong(seedStr);
                            } catch (NumberFormatException e) {
                                System.err.println("Invalid seed format for map " + map.name + ": '" + seedStr + "'");
                                map.seed = null;
                            }
                        } else {
                            map.seed = null;
                        }
                    } else {
                        map.seed = null;
                    }
                    
                    availableMaps.add(map);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Failed to load QuavaVik config for player " + currentPlayerUuid + ": " + e.getMessage());
        }
    }

    /**
     * Public entry that syncs the player first; internal code that must not re-sync uses
     * writeConfig directly.
     */
    public void save() {
        updateCurrentPlayer();
        writeConfig();
    }

    private void writeConfig() {
        Path configPath = getConfigPath();
        JsonObject root = new JsonObject();
        root.addProperty("token", token);
        root.addProperty("selectedMapId", selectedMapId);
        root.addProperty("autoRunMapsOnJoin", autoRunMapsOnJoin);

        JsonArray maps = new JsonArray();
        // The refresh thread holds this same lock while rebuilding, so a save never writes a
        // half-built list.
        synchronized (availableMaps) {
            for (MapInfo map : availableMaps) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", map.id);
                obj.addProperty("name", map.name);
                // A null seed is written as JSON null, which load reads back as a null seed.
                obj.addProperty("seed", map.seed);
                maps.add(obj);
            }
        }
        root.add("availableMaps", maps);

        // A failed write is only logged; the in-memory values stay as set, but getToken will still
        // return the older token on disk.
        try {
            // Creates the quavavik folder on the first save.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            System.err.println("Failed to save QuavaVik config for player " + currentPlayerUuid + ": " + e.getMessage());
        }
    }

    public void refreshMaps() {
        refreshMaps(null);
    }

    /**
     * onComplete runs once on every path: on the caller's thread for the two early returns,
     * otherwise in the worker's finally block.
     */
    public void refreshMaps(Runnable onComplete) {
        // Uses getToken, so the check reflects the token on disk, not the in-memory field.
        String currentToken = this.getToken();
        if (currentToken == null || currentToken.isEmpty()) {
            System.err.println("No token set for current player. Cannot fetch maps.");
            if (onComplete != null) onComplete.run();
            return;
        }

        // Prevent multiple simultaneous refresh calls
        if (isRefreshingMaps) {
            System.out.println("Maps refresh already in progress, skipping...");
            if (onComplete != null) onComplete.run();
            return;
        }

        // Set on the caller's thread before the worker starts, so a call after this line is
        // skipped until the finally block clears it.
        isRefreshingMaps = true;
        new Thread(() -> {
            try {
                class_746 player = class_310.method_1551().field_1724;
                // Returning here still reaches finally, which clears the flag and runs onComplete.
                if (player == null) { 
                    System.err.println("No player instance available.");
                    return; 
                }

                // GET request for maps endpoint, authenticated via Authorization header
                QuavavikAPI.ApiResponse response = QuavavikAPI.makeGetApiCall(
                    Constants.API_MAPS,
                    true  // requires auth
                );
                
                // success is true only for status codes 200 to 299.
                if (response.success) {
                    JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
                    JsonArray maps = json.getAsJsonArray("availableMaps");
                    System.out.println("Received response with " + maps.size() + " maps");
                    // The whole clear-and-refill runs under the list lock so getAvailableMaps and
                    // writeConfig see either the old list or the new one.
                    synchronized (availableMaps) {
                        availableMaps.clear();
                        for (JsonElement elem : maps) {
                            JsonObject mapObj = elem.getAsJsonObject();
                            MapInfo map = new MapInfo();
                            map.id = mapObj.get("id").getAsString();
                            map.name = mapObj.get("name").getAsString();
                            
                            System.out.println("Processing map: " + map.name + " (ID: " + map.id + ")");
                            
                            // Handle seed safely - it may be a string
                            if (mapObj.has("seed") && !mapObj.get("seed").isJsonNull()) {
                                String seedStr = mapObj.get("seed").getAsString().trim();
                                System.out.println("  Raw seed: '" + seedStr + "'");
                                if (!seedStr.isEmpty()) {
                                    try {
                                        map.seed = Long.parseLong(seedStr);
                                        System.out.println("  Parsed seed: " + map.seed);
                                    } catch (NumberFormatException e) {
                                        System.err.println("Invalid seed format for map " + map.name + ": '" + seedStr + "'");
                                        map.seed = null;
                                    }
                                } else {
                                    map.seed = null;
                                    System.out.println("  Empty seed, setting to null");
                                }
                            } else {
                                map.seed = null;
                                System.out.println("  No seed field, setting to null");
                            }
                            
                            availableMaps.add(map);
                            System.out.println("  Added map to list. Total maps: " + availableMaps.size());
                        }

                        // With exactly one map it becomes the selection; with zero or several, the
                        // previous selectedMapId is kept even if it is absent from the new list.
                        if (availableMaps.size() == 1) {
                            this.selectedMapId = availableMaps.get(0).id;
                            System.out.println("Auto-selected map: " + this.selectedMapId);
                        }
                    }

                    // Runs outside the list lock; writeConfig takes the lock again while copying.
                    save();
                    System.out.println("Maps refreshed: " + availableMaps.size());
                } else {
                    System.err.println("Failed to fetch maps. HTTP " + response.statusCode);
                    if (response.body != null && !response.body.isEmpty()) {
                        System.err.println("Error response: " + response.body);
                    }
                }
            } catch (QuavavikAPI.TokenExpiredException e) {
                // QuavavikAPI has already cleared the token and queued the chat notice before
                // throwing this.
                System.err.println("Token renewal failed during maps refresh: " + e.getMessage());
                // Token has been cleared, user will be shown renewal message
            } catch (IOException | JsonParseException e) {
                // The cached list only changes if the error arose after the rebuild had begun.
                System.err.println("Error refreshing maps: " + e.getMessage());
            } finally {
                isRefreshingMaps = false;
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }).start();
    }

    /**
     * Returns what was last written to disk for the current player, not the token field. A missing
     * file, read error or bad JSON gives an empty string.
     */
    public String getToken() {
        updateCurrentPlayer();
        Path configPath = getConfigPath();
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                return root.has("token") ? root.get("token").getAsString() : "";
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to read token from config for player " + currentPlayerUuid + ": " + e.getMessage());
                return "";
            }
        }
        return "";
    }

    /**
     * Saved immediately so getToken, which reads the file, returns the new value.
     */
    public void setToken(String token) {
        updateCurrentPlayer();
        this.token = token;
        save();
    }

    public String getSelectedMapId() {
        updateCurrentPlayer();
        return selectedMapId;
    }

    /**
     * Stores any id without checking it against the cached maps.
     */
    public void setSelectedMapId(String mapId) {
        updateCurrentPlayer();
        this.selectedMapId = mapId;
        save();
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it freely and later refreshes do
     * not change it.
     */
    public List<MapInfo> getAvailableMaps() {
        updateCurrentPlayer();
        synchronized (availableMaps) {
            return new ArrayList<>(availableMaps);
        }
    }

    /**
     * Not per player and does not sync the player; one refresh at a time across all players.
     */
    public boolean isRefreshingMaps() {
        return isRefreshingMaps;
    }


    public boolean isAutoRunMapsOnJoin() {
        updateCurrentPlayer();
        return autoRunMapsOnJoin;
    }

    public void setAutoRunMapsOnJoin(boolean autoRunMapsOnJoin) {
        updateCurrentPlayer();
        this.autoRunMapsOnJoin = autoRunMapsOnJoin;
        save();
    }

    public String getCurrentPlayerUuid() {
        updateCurrentPlayer();
        return currentPlayerUuid;
    }

    /**
     * QuavavikAPI calls this after a failed token renewal, writing an empty token to the current
     * player's file.
     */
    public void clearToken() {
        updateCurrentPlayer();
        this.token = "";
        save();
        System.out.println("Token cleared for player: " + currentPlayerUuid);
    }

    public boolean hasToken() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Logs only the token length, never its text.
     */
    public void validateTokenOwnership() {
        String currentToken = getToken();
        if (!currentToken.isEmpty()) {
            System.out.println("Token validation for player " + currentPlayerUuid + ": Token present (" + currentToken.length() + " chars)");
        } else {
            System.out.println("Token validation for player " + currentPlayerUuid + ": No token found");
        }
    }

}
