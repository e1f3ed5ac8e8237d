/*
 * Implements /pin <name> on the client. The command handler checks, in this order, for a player, a
 * loaded world, a stored token, a selected map and a valid name. It stops at the first check that
 * fails, with a chat message where one is given. It then captures the player's UUID, coordinates
 * and dimension on the command thread and passes them to sendPinToAPI. That method builds the JSON
 * body and sends it on a named background thread. Results and errors are reported through
 * sendChat, which queues each message on the client.
 */
package app.quavavik.command;

import app.quavavik.ConfigManager;
import app.quavavik.Constants;
import app.quavavik.QuavavikAPI;
import app.quavavik.QuavavikClient;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * /pin <name> sends the player's position, dimension and the pin name
 * to the selected map.
 */
@Environment(EnvType.CLIENT)
public class PinCommand {
    /**
     * Read once when the class initialises, so QuavavikClient.config must be set before PinCommand
     * is first used.
     */
    static ConfigManager config = QuavavikClient.config;

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("pin")
                    .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                // Without a player the command fails quietly, since there is no
                                // one to show a message to.
                                if (client.field_1724 == null)
                                    return 0;
                                // The world is checked here because the dimension string sent with
                                // the pin is read from it further down.
                                if (client.field_1687 == null) {
                                    client.field_1724.method_7353(class_2561.method_43470("§cNo world is loaded."), false);
                                    return 0;
                                }

                                class_746 player = client.field_1724;

                                // The token is checked before the map, so a user who has neither
                                // is first told to link their account.
                                String token = config.getToken();
                                if (token == null || token.isEmpty()) {
                                    player.method_7353(class_2561
                                            .method_43470("§cNo token found. Please link your account first with /link."),
                                            false);
                                    return 0;
                                }

                                String selectedMapId = config.getSelectedMapId();
                                if (selectedMapId == null || selectedMapId.isEmpty()) {
                                    player.method_7353(
                                            class_2561.method_43470("§cNo map selected. Use /maps to select a map first."),
                                            false);
                                    return 0;
                                }

                                String pinName = StringArgumentType.getString(ctx, "name");

                                // Validate pin name
                                if (pinName.trim().isEmpty()) {
                                    player.method_7353(class_2561.method_43470("§cPin name cannot be empty."), false);
                                    return 0;
                                }

                                // The limit counts String.length() on the untrimmed name, so 50
                                // characters pass and 51 are rejected.
                                if (pinName.length() > 50) {
                                    player.method_7353(class_2561.method_43470("§cPin name is too long. Maximum 50 characters."),
                                            false);
                                    return 0;
                                }

                                // Confirm pin creation
                                player.method_7353(class_2561.method_43470("§7Sending pin '" + pinName + "'..."), false);

                                // Run API call in a new thread
                                sendPinToAPI(
                                        player.method_5845(),
                                        player.method_23317(),
                                        player.method_23318(),
                                        player.method_23321(),
                                        client.field_1687.method_27983().method_29177().toString(),
                                        token,
                                        selectedMapId,
                                        pinName);
                                // Returns 1 once the request is handed off; the outcome of the
                                // request does not affect this result.
                                return 1;
                            }))
                    .executes(ctx -> {
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(class_2561.method_43470("§cUsage: /pin <name>"), false);
                            client.field_1724.method_7353(class_2561.method_43470("§7Example: /pin My Base"), false);
                            client.field_1724.method_7353(
                                    class_2561.method_43470(
                                            "§7Note: You must link your account with /link and select a map with /maps first."),
                                    false);
                        }
                        return 0;
                    }));
        });
    }

    private static void sendChat(class_310 client, String message) {
        // Queues the message with client.execute so background code does not touch the player
        // directly; if no player exists when the task runs, the message is dropped.
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }

    private static void sendPinToAPI(String playerUuid, double x, double y, double z, String dimension, String token,
            String mapId, String pinName) {

        new Thread(() -> {
            try {
                // The body has seven properties; x, y and z are added as JSON numbers, and the
                // rest are strings.
                JsonObject json = new JsonObject();
                json.addProperty("uuid", playerUuid);
                json.addProperty("x", x);
                json.addProperty("y", y);
                json.addProperty("z", z);
                json.addProperty("dimension", dimension);
                json.addProperty("mapId", mapId);
                json.addProperty("pinName", pinName);

                // Token and UUID are passed to the API call separately from the JSON body.
                QuavavikAPI.ApiResponse response = QuavavikAPI.makeApiCallWithToken(
                        Constants.API_PINS_ADD,
                        json, token, playerUuid);

                if (response.success) {
                    sendChat(class_310.method_1551(), "§aPin '" + pinName + "' created successfully!");
                } else {
                    // Provide detailed error message
                    String errorMessage = "§cFailed to create pin. Server returned code: " + response.statusCode;
                    if (response.body != null && !response.body.isEmpty()) {
                        errorMessage += " - " + response.body;
                    }
                    sendChat(class_310.method_1551(), errorMessage);
                }
            } catch (QuavavikAPI.TokenExpiredException e) {
                // Token renewal failed; only logged, no chat message
                System.err.println("Token renewal failed: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                sendChat(class_310.method_1551(), "§cError connecting to server: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                sendChat(class_310.method_1551(),
                        "§cUnexpected QuavaVik error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }, "quavavik-pin-api").start();
    }
}
