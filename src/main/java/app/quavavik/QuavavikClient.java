package app.quavavik;

import app.quavavik.command.LinkCommand;
import app.quavavik.command.MapsCommand;
import app.quavavik.command.PinCommand;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class QuavavikClient implements ClientModInitializer {
    /**
     * Built at class load, before onInitializeClient runs. QuavavikAPI reads this same instance
     * through its own static field.
     */
    public static final ConfigManager config = new ConfigManager();

    @Override
    public void onInitializeClient() {
        // The constructor has already loaded once. The explicit load below rereads for whichever
        // player is present by then.
        Quavavik.LOGGER.info("QuavaVik client loaded successfully!");

        // Load config for the current player
        config.load();

        // Register /link command
        LinkCommand.register();
        // Register pin command
        PinCommand.register();
        // Register /maps command
        MapsCommand.register();

    }

    /**
     * Queued through client.execute. The message is dropped if field_1724 is null when the task
     * runs.
     */
    private static void sendChat(class_310 client, String message) {
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }
}
