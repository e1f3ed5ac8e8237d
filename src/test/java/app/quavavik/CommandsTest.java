/*
 * Joins a fresh player whose settings file is written first, then checks each chat command's reply
 * and, where the command changes state, the saved settings file. The maps come from
 * TestGame.settings, so map i is named "Map i", has id "mapi" and has seed i % 10; the paging and
 * seed checks below count on that numbering.
 */
package app.quavavik;

import static app.quavavik.TestGame.await;
import static app.quavavik.TestGame.join;
import static app.quavavik.TestGame.saved;
import static app.quavavik.TestGame.settings;
import static app.quavavik.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.quavavik.ui.MapListRenderer;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class CommandsTest {
    @Test
    void selectMapSavesALoadedMapButNotAnUnknownId() throws Exception {
        join(settings("", "", 12), null);
        type("/selectmap map3");
        await("Selected map: Map 3");
        type("/selectmap nosuch");
        await("Selected map: Unknown");
        // The unknown id printed "Unknown" but left the saved choice at map3 from the first
        // command.
        assertEquals("map3", saved().get("selectedMapId").getAsString());
    }

    @Test
    void bareSelectMapShowsTheSelection() throws Exception {
        join(settings("", "", 12), null);
        type("/selectmap");
        await("No map selected. Use /maps to see available maps.");
        join(settings("", "map2", 12), null);
        type("/selectmap");
        await("Currently selected: Map 2");
    }

    @Test
    void automapsTogglesAndSavesAutoRun() throws Exception {
        join(settings("", "", 0), null);
        type("/automaps");
        await("Auto-run maps on join: enabled");
        // settings(...) writes auto-run off, so a single toggle must save true.
        assertTrue(saved().get("autoRunMapsOnJoin").getAsBoolean());
    }

    @Test
    void debugPrintsThePlayersState() throws Exception {
        class_746 player = join(settings("tok", "map2", 12), null);
        type("/mcpinsdebug");
        await("Player UUID: " + player.method_5845());
        await("Has Token: true");
        await("Selected Map: map2");
        await("Available Maps: 12");
        await("Auto-run on join: false");
    }

    @Test
    void clearTokenEmptiesTheSavedToken() throws Exception {
        join(settings("tok", "", 0), null);
        type("/cleartoken");
        await("Token cleared for current player.");
        assertEquals("", saved().get("token").getAsString());
    }

    @Test
    void mapsPageListsFiveMapsWithNavigation() throws Exception {
        class_746 player = join(settings("", "", 12), null);
        type("/maps 2");
        // 12 maps at five per page make 3 pages, so page 2 holds maps 6 to 10 and its header links
        // to pages 1 and 3.
        await("Page 2 of 3  « Prev  [/maps 1] Next » [/maps 3]");
        assertEquals(List.of(" • Map 6 [/selectmap map6]", " • Map 7 [/selectmap map7]", " • Map 8 [/selectmap map8]",
                " • Map 9 [/selectmap map9]", " • Map 10 [/selectmap map10]"), player.chat.subList(0, 5));
        type("/maps 4");
        // Page 4 passes the argument's minimum of 1, so the command itself rejects it against the
        // 3 pages.
        await("Invalid page number. Must be between 1 and 3.");
        type("/maps 0");
        // Page 0 already fails IntegerArgumentType's minimum of 1, so the parse error is shown and
        // the command never runs.
        await("Integer must not be less than 1, found 0");
    }

    @Test
    void pinIsRefusedWithoutTokenMapOrFittingName() throws Exception {
        join(null, null);
        type("/pin Home");
        await("No token found. Please link your account first with /link.");
        join(settings("tok", "", 3), null);
        type("/pin Home");
        await("No map selected. Use /maps to select a map first.");
        join(settings("tok", "map1", 3), null);
        // 51 characters, one over the limit.
        type("/pin " + "x".repeat(51));
        await("Pin name is too long. Maximum 50 characters.");
        // The greedy name argument takes the trailing spaces, so the command runs and must reject
        // a name made only of blanks.
        type("/pin    ");
        await("Pin name cannot be empty.");
        type("/pin");
        await("Usage: /pin <name>");
    }

    @Test
    void joiningRunsMapsAfterFortyTicksOnlyWithAutoRunOn() throws Exception {
        class_746 player = join(settings("tok", "", 0).replace("\"autoRunMapsOnJoin\":false", "\"autoRunMapsOnJoin\":true"), null);
        for (int tick = 0; tick < 40; tick++) {
            class_310.method_1551().runTasks();
        }
        // Chat stays empty through the first forty ticks; the refresh messages are then awaited on
        // the ticks that await runs.
        assertTrue(player.chat.isEmpty());
        await("Refreshing your QuavaVik maps...");
        await("No QuavaVik maps found.");

        player = join(settings("tok", "", 0), null);
        for (int tick = 0; tick < 60; tick++) {
            class_310.method_1551().runTasks();
        }
        // With auto-run off, even sixty ticks, twenty past that mark, leave chat empty.
        assertTrue(player.chat.isEmpty());
    }

    @Test
    void autoSelectByWorldSeedPicksTheOneMatchOrListsSeveral() throws Exception {
        class_746 player = join(settings("", "", 12), 3L);
        MapListRenderer.renderAutoSelectMessageIfOnlyOneMap(player);
        // Seed 3 matches only map3 among maps 1 to 12, because there is no map 13, so map3 is
        // chosen and saved.
        await("QuavaVik has auto-selected your map by its seed: Map 3");
        assertEquals("map3", saved().get("selectedMapId").getAsString());

        player = join(settings("", "", 12), 1L);
        MapListRenderer.renderAutoSelectMessageIfOnlyOneMap(player);
        // Seed 1 matches both map1 and map11, so no map is chosen and a list follows instead.
        await("Multiple QuavaVik maps found matching this world's seed.");
        await(" • Map 5 [/selectmap map5]");
        // The assertions expect the list to stop after five entries, as one /maps page does,
        // rather than to show only the two seed matches.
        assertFalse(player.chat.stream().anyMatch(line -> line.contains("Map 6")));
    }
}
