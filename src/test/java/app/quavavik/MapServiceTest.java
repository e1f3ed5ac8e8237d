/*
 * Runs the mod against the shared map service, whose one account, Alex with code ALEX-1, owns maps
 * m1 to m3 with seeds 777, "-5" and "". Each test links a new player, then checks seed-based
 * auto-selection, pins that carry the player's position, the service's error replies and token
 * renewal.
 */
package app.quavavik;

import static app.quavavik.TestGame.SERVICE;
import static app.quavavik.TestGame.await;
import static app.quavavik.TestGame.join;
import static app.quavavik.TestGame.saved;
import static app.quavavik.TestGame.settings;
import static app.quavavik.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import mapservice.MapService;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class MapServiceTest {
    /**
     * Joins a new player and links the service's account; returns the saved token.
     */
    private static String linked(Long seed) throws Exception {
        join(settings("", "", 0), seed);
        type("/link ALEX-1");
        await("Linked successfully as Alex!");
        await("QuavaVik maps loaded successfully!");
        return saved().get("token").getAsString();
    }

    /**
     * Shifts a session's issue time back by millis, so the service treats the token as that much
     * older; an unknown token is left alone.
     */
    private static void age(String token, long millis) {
        SERVICE.sessions.computeIfPresent(token, (key, session) -> new MapService.Session(session.account(), session.issuedAt() - millis));
    }

    @Test
    void linkSavesTheTokenAndLoadsMapsOrReportsAWrongCode() throws Exception {
        String token = linked(null);
        assertEquals("Alex", SERVICE.sessions.get(token).account().get("username").getAsString());
        // Alex owns m1 to m3, and linking saves all three into the settings file.
        assertEquals(3, saved().getAsJsonArray("availableMaps").size());
        type("/link WRONG");
        await("Link failed: invalid code or server error.");
    }

    @Test
    void mapsSelectsTheOneMapMatchingTheWorldSeedElseListsPageOne() throws Exception {
        // World seed -5 matches m2, whose seed is the string "-5", so a quoted seed counts like a
        // number.
        linked(-5L);
        type("/maps");
        await("Auto-selected: Creative");
        assertEquals("m2", saved().get("selectedMapId").getAsString());

        // With no world seed nothing is chosen, so page one is listed and the saved id stays
        // empty.
        linked(null);
        type("/maps");
        await("Loaded 3 QuavaVik maps!");
        await(" • Skyblock [/selectmap m3]");
        assertEquals("", saved().get("selectedMapId").getAsString());
    }

    @Test
    void mapsListReloadsAndShowsPageOne() throws Exception {
        linked(777L);
        type("/maps list");
        await("Refreshing QuavaVik maps (showing all)...");
        await(" • Survival [/selectmap m1]");
        // Seed 777 would match m1, yet the list form must not auto-select it.
        assertFalse(TestGame.player.chat.stream().anyMatch(line -> line.contains("Auto-selected")));
    }

    @Test
    void pinIsRecordedOnTheSelectedMapOrShowsTheServersError() throws Exception {
        String token = linked(null);
        class_746 player = TestGame.player;
        type("/selectmap m2");
        type("/pin Nether Base");
        await("Pin 'Nether Base' created successfully!");
        JsonObject pin = SERVICE.pins.get(SERVICE.pins.size() - 1);
        assertEquals(player.method_5845(), pin.get("uuid").getAsString());
        // The pin carries the position and dimension that joinAs passes when joining.
        assertEquals(1.5, pin.get("x").getAsDouble());
        assertEquals(64, pin.get("y").getAsDouble());
        assertEquals(-2.5, pin.get("z").getAsDouble());
        assertEquals("minecraft:the_nether", pin.get("dimension").getAsString());
        assertEquals("m2", pin.get("mapId").getAsString());
        assertEquals("Nether Base", pin.get("pinName").getAsString());

        // map1 is not one of Alex's maps, so the service answers 404 MAP_NOT_FOUND and the chat
        // line shows its body.
        join(settings(token, "map1", 1), null);
        type("/pin Elsewhere");
        await("Failed to create pin. Server returned code: 404 - {\"errorCode\":\"MAP_NOT_FOUND\"");

        // While this is set, the service answers 503 with no body; SERVICE is shared, so the
        // finally block restores it for other tests.
        SERVICE.outageStatus = 503;
        try {
            type("/pin Offline");
            // await returns the whole line, so this equality shows that nothing follows the code
            // when the reply has no body.
            assertEquals("Failed to create pin. Server returned code: 503", await("code: 503"));
        } finally {
            SERVICE.outageStatus = 0;
        }
    }

    @Test
    void expiredTokenIsRenewedAndTheRequestRetried() throws Exception {
        String token = linked(null);
        // Aged by exactly the 3600 s lifetime, the maps call is refused as expired because age >=
        // lifetime. 3600 s is still under lifetime plus window, 7200 s, so renewal succeeds and
        // the call is retried.
        age(token, SERVICE.lifetimeMillis);
        type("/maps");
        await("Loaded 3 QuavaVik maps!");
        String renewed = saved().get("token").getAsString();
        assertNotEquals(token, renewed);
        assertTrue(SERVICE.sessions.containsKey(renewed));
    }

    @Test
    void failedRenewalClearsTheTokenAndAsksToRelink() throws Exception {
        String token = linked(null);
        // Aged 7200 s, which reaches lifetime plus window, so renewal is refused and the mod drops
        // the token.
        age(token, 2 * SERVICE.lifetimeMillis);
        type("/maps");
        await("Your QuavaVik account link has expired.");
        await("/link command in-game.");
        assertEquals("", saved().get("token").getAsString());
    }
}
