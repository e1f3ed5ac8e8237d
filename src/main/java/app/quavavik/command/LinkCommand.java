/*
 * Registers a client-side /link <code> command that trades a one-time code with the link endpoint
 * for a token. The command handler checks for a player and reads the code, then makes the HTTP
 * call on a new thread so the command returns at once. If the response carries a token, the token
 * is stored in the shared config, the username is reported and a map refresh is started. Every
 * message produced on the background thread goes through sendChat, which hands it back to the
 * client's execute queue.
 */
package app.quavavik.command;

import app.quavavik.ConfigManager;
import app.quavavik.Constants;
import app.quavavik.QuavavikAPI;
import app.quavavik.QuavavikClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class LinkCommand {
    private static final Gson gson = new Gson();
    /**
     * Read once when the class initialises, so QuavavikClient.config must already be set before
     * LinkCommand is first used. A later reassignment is not seen here.
     */
    static ConfigManager config = QuavavikClient.config;

    public static void register() {
        // The lambda runs each time the client command dispatcher is built, so register() must be
        // called once during setup; each extra call adds another listener.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("link")
                    .then(ClientCommandManager.argument("code", StringArgumentType.string())
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                class_746 player = client.field_1724;
                                // Returning 0 reports failure, and no request thread is started
                                // when there is no player.
                                if (player == null) {
                                    sendChat(client, "§cNo player instance.");
                                    return 0;
                                }

                                // Read here on the command thread and captured by the thread's
                                // lambda, so the background code never touches the command
                                // context.
                                String code = StringArgumentType.getString(ctx, "code");

                                // Async call to link server
                                new Thread(() -> {
                                    try {
                                        JsonObject body = new JsonObject();
                                        body.addProperty("code", code);

                                        QuavavikAPI.ApiResponse response = QuavavikAPI.makeApiCall(
                                                Constants.API_LINK_TOKEN,
                                                body, false);

                                        // Any response whose success flag is false ends in the
                                        // "invalid code or server error" message, without looking
                                        // at the body.
                                        if (response.success) {
                                            // Parsing assumes the body is a JSON object; malformed
                                            // JSON or a non-object body throws and lands in the
                                            // catch below, which shows the connection error
                                            // message.
                                            JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
                                            if (json.has("token")) {
                                                String token = json.get("token").getAsString();
                                                // A missing username still counts as a successful
                                                // link and is shown as "Unknown".
                                                String username = json.has("username")
                                                        ? json.get("username").getAsString()
                                                        : "Unknown";

                                                // Stored before the refresh is started, so the
                                                // refresh below runs with the new token already in
                                                // the config.
                                                config.setToken(token);
                                                sendChat(client, "§aLinked successfully as §b" + username + "§a!");

                                                // Auto-refresh maps
                                                config.refreshMaps(() -> {
                                                    // The completion message goes through client.execute
                                                    // and checks the player again, because the player
                                                    // may have left while the refresh was running.
                                                    client.execute(() -> {
                                                        if (client.field_1724 != null) {
                                                            client.field_1724.method_7353(
                                                                    class_2561.method_43470("§aQuavaVik maps loaded successfully!"),
                                                                    false);
                                                        }
                                                    });
                                                });
                                            } else {
                                                sendChat(client, "§cLink failed: no token returned.");
                                            }
                                        } else {
                                            sendChat(client, "§cLink failed: invalid code or server error.");
                                        }
                                    } catch (Exception e) {
                                        // Every exception from building, sending or parsing the
                                        // request ends up here: a stack trace plus one generic
                                        // chat message.
                                        e.printStackTrace();
                                        sendChat(client, "§cError connecting to link server.");
                                    }
                                }).start();

                                // Returns 1 as soon as the thread starts, so success here only
                                // means the request was started; the real outcome arrives later as
                                // a chat message.
                                return 1;
                            })));
        });
    }

    /**
     * Queues the message with client.execute instead of touching the player from the calling
     * thread; if no player exists when the task runs, the message is silently dropped.
     */
    private static void sendChat(class_310 client, String message) {
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }
}
