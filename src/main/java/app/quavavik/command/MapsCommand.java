/*
 * Registers the client commands /maps, /maps list, /maps <page>, /selectmap, /automaps,
 * /mcpinsdebug and /cleartoken, all of which act on the shared ConfigManager. The two refresh
 * commands start config.refreshMaps unless a refresh is already running. Their completion
 * callbacks run through client.execute, read the refreshed list size and then either render the
 * map list or report that it is empty. /maps <page> and /selectmap only read the list that is
 * already loaded, so their results depend on an earlier refresh. The other commands toggle a flag,
 * clear the token or print the current config state.
 */
package app.quavavik.command;

import app.quavavik.ConfigManager;
import app.quavavik.QuavavikClient;
import app.quavavik.ui.MapListRenderer;

import com.google.gson.Gson;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class MapsCommand {
    private static final Gson gson = new Gson();
    /**
     * Read once when the class initialises, so QuavavikClient.config must be set before MapsCommand
     * is first used.
     */
    static ConfigManager config = QuavavikClient.config;

    public static void register() {
        // All five root commands are added inside one callback, so a single register() call makes
        // all of them available each time the dispatcher is built.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Base /maps command
            dispatcher.register(ClientCommandManager.literal("maps")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            // Checking isRefreshingMaps first stops a second refresh from being
                            // started while one is running; the user gets a yellow notice instead.
                            if (config.isRefreshingMaps()) {
                                client.field_1724
                                        .method_7353(class_2561.method_43470("§eMaps are already being refreshed..."), false);
                            } else {
                                client.field_1724.method_7353(class_2561.method_43470("§aRefreshing your QuavaVik maps..."), false);
                                // The callback runs after the refresh ends and uses
                                // client.execute, so the list is read and the output is rendered
                                // through the client's task queue rather than on the refreshing
                                // thread.
                                config.refreshMaps(() -> {
                                    client.execute(() -> {
                                        if (client.field_1724 != null) {
                                            int mapCount = config.getAvailableMaps().size();
                                            // An empty list counts as failure: with zero maps
                                            // nothing is rendered and the user is asked to check
                                            // their account.
                                            if (mapCount > 0) {
                                                client.field_1724.method_7353(
                                                        class_2561.method_43470("§aLoaded " + mapCount + " QuavaVik maps!"), false);
                                                // Render clickable maps
                                                MapListRenderer.renderClickableMaps(client.field_1724);
                                            } else {
                                                client.field_1724.method_7353(
                                                        class_2561.method_43470(
                                                                "§cNo QuavaVik maps found. Please check your account or try again later."),
                                                        false);
                                            }
                                        }
                                    });
                                });
                            }
                        }
                        // Returns 1 even when there is no player or a refresh is already running,
                        // so the command always reports success.
                        return 1;
                    })
                    .then(ClientCommandManager.literal("list")
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                if (client.field_1724 != null) {
                                    if (config.isRefreshingMaps()) {
                                        client.field_1724
                                                .method_7353(
                                                        class_2561.method_43470("§eQuavaVik maps are already being refreshed..."),
                                                        false);
                                    } else {
                                        client.field_1724.method_7353(
                                                class_2561.method_43470("§aRefreshing QuavaVik maps (showing all)..."), false);
                                        // Uses the same refresh guard and callback pattern as
                                        // plain /maps.
                                        config.refreshMaps(() -> {
                                            client.execute(() -> {
                                                if (client.field_1724 != null) {
                                                    int mapCount = config.getAvailableMaps().size();
                                                    if (mapCount > 0) {
                                                        client.field_1724
                                                                .method_7353(
                                                                        class_2561.method_43470("§aLoaded " + mapCount
                                                                                + " QuavaVik maps!"),
                                                                        false);
                                                        // Render clickable maps (first page)
                                                        MapListRenderer.renderMapsPage(client.field_1724, 1);
                                                    } else {
                                                        client.field_1724
                                                                .method_7353(
                                                                        class_2561.method_43470(
                                                                                "§cNo QuavaVik maps found. Please check your account or try again later."),
                                                                        false);
                                                    }
                                                }
                                            });
                                        });
                                    }
                                }
                                return 1;
                            }))
                    .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                int page = IntegerArgumentType.getInteger(ctx, "page");

                                if (client.field_1724 != null) {
                                    // Renders from the list that is already loaded, with no
                                    // refresh; an out-of-range page is passed on to renderMapsPage
                                    // unchanged.
                                    MapListRenderer.renderMapsPage(client.field_1724, page);
                                }
                                return 1;
                            })));

            // /selectmap <mapId> command
            dispatcher.register(ClientCommandManager.literal("selectmap")
                    .then(ClientCommandManager.argument("mapId", StringArgumentType.string())
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                if (client.field_1724 == null) {
                                    return 0;
                                }

                                String mapId = StringArgumentType.getString(ctx, "mapId");
                                // The id is saved before it is looked up, so an id that is not in
                                // the loaded list is still selected and is shown as "Unknown".
                                config.setSelectedMap(mapId);

                                // Find map name for display
                                String mapName = "Unknown";
                                // A linear scan where the first match wins because of break; if
                                // two maps share an id, the earlier name is displayed.
                                for (ConfigManager.MapInfo map : config.getAvailableMaps()) {
                                    if (map.id.equals(mapId)) {
                                        mapName = map.name;
                                        break;
                                    }
                                }

                                client.field_1724.method_7353(
                                        class_2561.method_43470("§aSelected map: §b" + mapName),
                                        false);
                                return 1;
                            }))
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            String selectedId = config.getSelectedMapId();
                            // A null id and an empty id both count as "no selection".
                            if (selectedId != null && !selectedId.isEmpty()) {
                                // The same lookup as above; a stored id that has dropped out of
                                // the loaded list shows as "Unknown".
                                String mapName = "Unknown";
                                for (ConfigManager.MapInfo map : config.getAvailableMaps()) {
                                    if (map.id.equals(selectedId)) {
                                        mapName = map.name;
                                        break;
                                    }
                                }
                                client.field_1724.method_7353(class_2561.method_43470("§aCurrently selected: §b" + mapName), false);
                            } else {
                                client.field_1724.method_7353(
                                        class_2561.method_43470("§cNo map selected. Use /maps to see available maps."), false);
                            }
                        }
                        return 1;
                    }));

            // /automaps command - toggle auto-run maps on join
            dispatcher.register(ClientCommandManager.literal("automaps")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            boolean current = config.isAutoRunMapsOnJoin();
                            // The flag is flipped from its current value; for example, false
                            // becomes true and the message reads "enabled".
                            config.setAutoRunMapsOnJoin(!current);
                            // status is built from !current, the new value, so the text matches
                            // what was just stored.
                            String status = !current ? "§aenabled" : "§cdisabled";
                            client.field_1724
                                    .method_7353(class_2561.method_43470("§7Auto-run maps on join: " + status), false);
                        }
                        return 1;
                    }));

            // Debug command to check player UUID and config
            dispatcher.register(ClientCommandManager.literal("mcpinsdebug")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            // The UUID shown is the one held by the config, not one read from the
                            // player entity.
                            String playerUuid = config.getCurrentPlayerUuid();
                            String selectedMap = config.getSelectedMapId();
                            int mapCount = config.getAvailableMaps().size();
                            boolean hasToken = config.hasToken();

                            client.field_1724.method_7353(class_2561.method_43470("§7=== QuavaVik Debug Info ==="), false);
                            client.field_1724.method_7353(class_2561.method_43470("§7Player UUID: §b" + playerUuid), false);
                            client.field_1724.method_7353(class_2561.method_43470("§7Has Token: §b" + hasToken), false);
                            client.field_1724.method_7353(
                                    class_2561.method_43470("§7Selected Map: §b" + (selectedMap.isEmpty() ? "None" : selectedMap)),
                                    false);
                            client.field_1724.method_7353(class_2561.method_43470("§7Available Maps: §b" + mapCount), false);
                            client.field_1724.method_7353(
                                    class_2561.method_43470("§7Auto-run on join: §b" + config.isAutoRunMapsOnJoin()), false);

                            // Validate token ownership
                            config.validateTokenOwnership();
                        }
                        return 1;
                    }));

            // Command to force clear token
            dispatcher.register(ClientCommandManager.literal("cleartoken")
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            // The confirmation is sent right after clearToken returns, whatever
                            // clearToken did.
                            config.clearToken();
                            client.field_1724.method_7353(class_2561.method_43470("§aToken cleared for current player."), false);
                        }
                        return 1;
                    }));
        });
    }
}
