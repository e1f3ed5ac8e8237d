/*
 * Checks that settings are kept per player: values set for player a give way to empty ones when
 * another player joins, and they return when a joins again.
 */
package app.quavavik;

import static app.quavavik.TestGame.joinAs;
import static app.quavavik.TestGame.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    @Test
    void changeOfPlayerSavesTheOldPlayersFileAndLoadsTheNewOnes() throws Exception {
        ConfigManager config = QuavavikClient.config;
        String a = UUID.randomUUID().toString();
        joinAs(a, settings("", "", 2), null);
        config.setToken("token-a");
        config.setSelectedMap("map2");

        joinAs(UUID.randomUUID().toString(), null, null);
        assertEquals("", config.getToken());
        assertEquals("", config.getSelectedMapId());
        assertEquals(0, config.getAvailableMaps().size());

        // No settings are written for this join, so token-a and map2 can only come from the file
        // saved when a was left.
        joinAs(a, null, null);
        assertEquals("token-a", config.getToken());
        assertEquals("map2", config.getSelectedMapId());
    }
}
