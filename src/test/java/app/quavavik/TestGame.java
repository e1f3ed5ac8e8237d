/*
 * Gives the tests a game and a map service that are shared by every test. type, await and saved
 * all act on the player field, which each join replaces, so they always follow the latest join.
 * SERVICE outlives each test, so changes to its sessions, pins and outageStatus carry over unless
 * a test restores them.
 */
package app.quavavik;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import mapservice.MapService;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.client.main.Main;

/**
 * Starts, once for all tests, the map service stand-in on a free loopback port and the game
 * stand-in with the mod pointed at it; each test joins as a new player and types commands.
 */
final class TestGame {
    static final MapService SERVICE;
    /**
     * Settings files live here, one per player, named config_<uuid>.json.
     */
    static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("quavavik");
    static class_746 player;

    static {
        try {
            // Lifetime and renewal window are both 3600 s, so a token expires an hour after issue
            // and can be renewed until two hours after issue.
            SERVICE = new MapService(JsonParser.parseString("""
                    {"tokenLifetimeSeconds": 3600, "renewalWindowSeconds": 3600, "accounts": [
                      {"username": "Alex", "code": "ALEX-1", "maps": [
                        {"id": "m1", "name": "Survival", "seed": 777},
                        {"id": "m2", "name": "Creative", "seed": "-5"},
                        {"id": "m3", "name": "Skyblock", "seed": ""}]}]}
                    """).getAsJsonObject());
            // start(0) binds any free port, so the URL uses the port the server actually got.
            System.setProperty("quavavik.baseUrl", "http://localhost:" + SERVICE.start(0).getAddress().getPort());
            Main.start();
        } catch (Exception e) {
            // A failure here fails the test that first used the class, and later uses of the class
            // throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    static class_746 join(String settings, Long seed) throws Exception {
        // A random UUID gives each join a new player that has no settings file unless settings is
        // given.
        return joinAs(UUID.randomUUID().toString(), settings, seed);
    }

    /**
     * Writes the player's settings file first when settings is given.
     */
    static class_746 joinAs(String uuid, String settings, Long seed) throws Exception {
        if (settings != null) {
            Files.createDirectories(CONFIG_DIR);
            Files.writeString(CONFIG_DIR.resolve("config_" + uuid + ".json"), settings);
        }
        player = Main.join(uuid, 1.5, 64, -2.5, "minecraft:the_nether", seed);
        return player;
    }

    /**
     * Settings with auto-run off and maps "map1".."mapN" named "Map i", seeded i % 10.
     */
    static String settings(String token, String selectedMapId, int mapCount) {
        JsonObject root = new JsonObject();
        root.addProperty("token", token);
        root.addProperty("selectedMapId", selectedMapId);
        root.addProperty("autoRunMapsOnJoin", false);
        JsonArray maps = new JsonArray();
        for (int i = 1; i <= mapCount; i++) {
            JsonObject map = new JsonObject();
            map.addProperty("id", "map" + i);
            map.addProperty("name", "Map " + i);
            // Map 3 gets seed 3, map 10 gets seed 0 and map 11 gets seed 1.
            map.addProperty("seed", i % 10);
            maps.add(map);
        }
        root.add("availableMaps", maps);
        return root.toString();
    }

    static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG_DIR.resolve("config_" + player.method_5845() + ".json"))).getAsJsonObject();
    }

    static void type(String line) {
        // Drops the leading slash before passing the command on.
        player.field_3944.method_45731(line.substring(1));
    }

    /**
     * Ticks until a chat line contains the text, and returns that line.
     */
    static String await(String text) throws InterruptedException {
        // Runs at most 400 rounds with 25 ms sleeps, about 10 s in all. Each round rescans every
        // chat line, so awaited messages may arrive in any order, and a line that matched an
        // earlier await matches again.
        for (int tick = 0; tick < 400; tick++) {
            class_310.method_1551().runTasks();
            for (String line : player.chat) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(25);
        }
        // fail throws first; the return only gives the method its String type.
        return fail("No chat line with '" + text + "' in " + player.chat);
    }
}
