/*
 * Builds paged, clickable chat listings of the maps held in QuavavikClient.config and sends them
 * to the player. renderMapsPage slices the map list into pages of MAPS_PER_PAGE entries, colours
 * each entry and adds navigation entries whose commands run /maps with the neighbouring page
 * number. createClickEvent and createHoverEvent build style events by reflection and return null
 * when every attempt fails, and callers then leave that event off. The two auto-select methods
 * compare each map's seed with the seed from method_1576's server, store a single match as the
 * selected map, and otherwise show page 1.
 */
package app.quavavik.ui;

import app.quavavik.ConfigManager;
import app.quavavik.QuavavikClient;

import java.lang.reflect.Constructor;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

@Environment(EnvType.CLIENT)
public class MapListRenderer {

    /**
     * Used both for the page count and for each page's index range, so changing it changes which
     * maps each /maps N shows.
     */
    private static final int MAPS_PER_PAGE = 5;

    /**
     * Create a click event with version compatibility
     */
    private static class_2558 createClickEvent(String command) {
        // Any exception in this block, including a found class that lacks a public single-String
        // constructor, drops through to the two-argument attempt below.
        try {
            // Try to find the RunCommand class
            Class<?> runCommandClass = null;
            // Tried in order; the loop stops at the first name that loads.
            String[] classNamesToTry = {
                    "net.minecraft.text.ClickEvent$RunCommand",
                    "net.minecraft.class_2558$class_10609",
                    "net.minecraft.class_2558$RunCommand"
            };

            for (String className : classNamesToTry) {
                try {
                    runCommandClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException e) {
                    // Try next class name
                }
            }

            // Still null only when none of the three names loads.
            if (runCommandClass != null) {
                Constructor<?> constructor = runCommandClass.getConstructor(String.class);
                return (class_2558) constructor.newInstance(command);
            }
        } catch (Exception e) {
            // If reflection fails, fall back to constructor approach
        }

        // Final fallback - try direct constructor
        try {
            // Second attempt: a constructor taking an action constant and the command, called with
            // field_11750 as the action.
            Constructor<?> constructor = class_2558.class.getConstructor(class_2558.class_2559.class, String.class);
            return (class_2558) constructor.newInstance(class_2558.class_2559.field_11750, command);
        } catch (Exception e) {
            // Callers check for null before applying, so a null here only removes the click
            // behaviour.
            return null; // If all else fails, no click event
        }
    }

    /**
     * Create a hover event with version compatibility
     */
    private static class_2568 createHoverEvent(class_2561 text) {
        // Same order as createClickEvent, but the found class must have a public constructor
        // taking one class_2561.
        try {
            // Try different naming conventions for HoverEvent
            Class<?> showTextClass = null;
            String[] classNamesToTry = {
                    "net.minecraft.text.HoverEvent$ShowText",
                    "net.minecraft.class_2568$class_10613",
                    "net.minecraft.class_2568$ShowText"
            };

            for (String className : classNamesToTry) {
                try {
                    showTextClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException e) {
                    // Try next class name
                }
            }

            if (showTextClass != null) {
                Constructor<?> constructor = showTextClass.getConstructor(class_2561.class);
                return (class_2568) constructor.newInstance(text);
            }
        } catch (Exception e) {
            // If reflection fails, fall back to constructor approach
        }

        // Final fallback - try direct constructor
        try {
            Constructor<?> constructor = class_2568.class.getConstructor(class_2568.class_5247.class, class_2561.class);
            return (class_2568) constructor.newInstance(class_2568.class_5247.field_24342, text);
        } catch (Exception e) {
            // Last resort: scans the public constructors and uses the first with two parameters
            // whose first parameter type is class_5247.
            try {
                // Just try to find any constructor and use reflection
                Constructor<?>[] constructors = class_2568.class.getConstructors();
                for (Constructor<?> ctor : constructors) {
                    Class<?>[] paramTypes = ctor.getParameterTypes();
                    if (paramTypes.length == 2 && paramTypes[0] == class_2568.class_5247.class) {
                        return (class_2568) ctor.newInstance(class_2568.class_5247.field_24342, text);
                    }
                }
            } catch (Exception ex) {
                // Ignore, no hover event
            }
            // Reached when no constructor could be used.
            return null; // If all else fails, no hover event
        }
    }


    /**
     * Renders a page of the map list, sending it to the client's chat.
     * @param player The player to send the message to.
     * @param page   The page number to display.
     */
    public static void renderMapsPage(class_746 player, int page) {
        // A null or empty list produces a single message instead of a page.
        List<ConfigManager.MapInfo> maps = QuavavikClient.config.getAvailableMaps();
        if (maps == null || maps.isEmpty()) {
            sendChat(player, "§cNo maps found. Use §e/pin§c to create your first map!");
            return;
        }

        // Example: 12 maps / 5 = 2.4, rounded up to 3 pages.
        int totalPages = (int) Math.ceil((double) maps.size() / MAPS_PER_PAGE);
        // Page 0 and negative pages are rejected too, and the message names the valid range.
        if (page < 1 || page > totalPages) {
            sendChat(player, "§cInvalid page number. Must be between 1 and " + totalPages + ".");
            return;
        }

        sendChat(player, "§aSelect a map to place pins on.");

        int startIndex = (page - 1) * MAPS_PER_PAGE;
        // With 12 maps, page 3 gives startIndex 10 and endIndex min(15, 12) = 12, so it shows two
        // entries.
        int endIndex = Math.min(startIndex + MAPS_PER_PAGE, maps.size());

        for (int i = startIndex; i < endIndex; i++) {
            ConfigManager.MapInfo map = maps.get(i);
            // map.id is dereferenced, so each listed map needs a non-null id.
            boolean isSelected = map.id.equals(QuavavikClient.config.getSelectedMapId());

            class_124 color = isSelected ? class_124.field_1075 : class_124.field_1065;
            String prefix = isSelected ? " §a✓ §b" : " • ";
            String hoverText = isSelected ? "Currently selected: " + map.name : "Click to select " + map.name;

            // Each entry starts from field_24360 with only its colour set, then gets its own click
            // and hover events.
            class_2583 style = class_2583.field_24360.method_10977(color);
            class_2558 clickEvent = createClickEvent("/selectmap " + map.id);
            class_2568 hoverEvent = createHoverEvent(class_2561.method_43470(hoverText));
            // If reflection produced no event, the entry is still sent as coloured text without
            // that behaviour.
            if (clickEvent != null) {
                style = style.method_10958(clickEvent);
            }
            if (hoverEvent != null) {
                style = style.method_10949(hoverEvent);
            }
            class_2561 mapEntry = class_2561.method_43470(prefix + map.name).method_10862(style);
            player.method_7353(mapEntry, false);
        }

        // With one page no navigation line is sent; on page 1 of 3 only the next entry is added,
        // on page 3 only the previous one.
        if (totalPages > 1) {
            class_5250 navigation = class_2561.method_43470("§7Page " + page + " of " + totalPages + "  ");

            if (page > 1) {
                class_2561 prevButton = class_2561.method_43470("« Prev ")
                        .method_27661()
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1054));
                class_2558 prevClickEvent = createClickEvent("/maps " + (page - 1));
                class_2568 prevHoverEvent = createHoverEvent(class_2561.method_43470("Go to page " + (page - 1)));
                if (prevClickEvent != null) {
                    // The new style is built from the button's current style, so the colour is
                    // kept and the hover step below adds to the click event.
                    prevButton = prevButton.method_27661()
                            .method_10862(prevButton.method_10866().method_10958(prevClickEvent));
                }
                if (prevHoverEvent != null) {
                    prevButton = prevButton.method_27661()
                            .method_10862(prevButton.method_10866().method_10949(prevHoverEvent));
                }
                navigation.method_10852(prevButton);
            }

            if (page < totalPages) {
                class_2561 nextButton = class_2561.method_43470(" Next »")
                        .method_27661()
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1054));
                class_2558 nextClickEvent = createClickEvent("/maps " + (page + 1));
                class_2568 nextHoverEvent = createHoverEvent(class_2561.method_43470("Go to page " + (page + 1)));
                if (nextClickEvent != null) {
                    nextButton = nextButton.method_27661()
                            .method_10862(nextButton.method_10866().method_10958(nextClickEvent));
                }
                if (nextHoverEvent != null) {
                    nextButton = nextButton.method_27661()
                            .method_10862(nextButton.method_10866().method_10949(nextHoverEvent));
                }
                navigation.method_10852(nextButton);
            }
            player.method_7353(navigation, false);
        }
    }

    /**
     * The send goes through the client's execute, and a null player is skipped inside the task.
     */
    private static void sendChat(class_746 player, String msg) {
        class_310.method_1551().execute(() -> {
            if (player != null) {
                player.method_7353(class_2561.method_43470(msg), false);
            }
        });
    }

    public static void renderAutoSelectMessageIfOnlyOneMap(class_746 player) {
        List<ConfigManager.MapInfo> maps = QuavavikClient.config.getAvailableMaps();
        if (maps == null || maps.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Nothing is sent unless a client exists and its field_1687 is set.
        if (client == null || client.field_1687 == null) {
            return;
        }

        // Stays 0 when there is no server, so only maps stored with seed 0 can match.
        long worldSeed = 0L;
        MinecraftServer server = class_310.method_1551().method_1576();

        if (server != null) {
            worldSeed = server.method_30002().method_8412();
            System.out.println("Seed: " + worldSeed);
        }
        final long finalSeed = worldSeed;
        // Maps with a null seed never match; the rest are compared by value against the long seed.
        List<ConfigManager.MapInfo> matchingMaps = maps.stream()
                .filter(map -> map.seed != null && map.seed == finalSeed)
                .toList();

        // With no matching map nothing is sent at all; with several, renderMapsPage lists every
        // map, not only the matching ones.
        if (matchingMaps.size() == 1) {
            ConfigManager.MapInfo selected = matchingMaps.get(0);
            QuavavikClient.config.setSelectedMap(selected.id);
            sendChat(player, "§aQuavaVik has auto-selected your map by its seed: §b" + selected.name);
        } else if (matchingMaps.size() > 1) {
            sendChat(player, "§eMultiple QuavaVik maps found matching this world's seed. Please choose:");
            renderMapsPage(player, 1);
        }
    }

    public static void renderClickableMaps(class_746 player) {
        // The list is streamed without a null check, so getAvailableMaps must return non-null
        // here; an empty list leads to renderMapsPage, which reports that no maps exist.
        List<ConfigManager.MapInfo> maps = QuavavikClient.config.getAvailableMaps();
        long currentSeed = getCurrentWorldSeed();
        List<ConfigManager.MapInfo> matching = maps.stream()
                .filter(map -> map.seed != null && map.seed == currentSeed)
                .toList();
        // Any count other than one, including zero, shows page 1 of the full list.
        if (matching.size() == 1) {
            //autoselect
            QuavavikClient.config.setSelectedMap(matching.get(0).id);
            sendChat(player, "§aAuto-selected: §b" + matching.get(0).name);
        } else {
            renderMapsPage(player, 1);
        }
    }

    /**
     * Returns 0 when method_1576 gives null, and prints the seed on every call.
     */
    public static Long getCurrentWorldSeed() {
        long worldSeed = 0L;
        MinecraftServer server = class_310.method_1551().method_1576();

        if (server != null) {
            worldSeed = server.method_30002().method_8412();
        }
        System.out.println("Seed: " + worldSeed);
        return worldSeed;
    }
}
