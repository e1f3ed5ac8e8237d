package app.quavavik.mixin.client;

import app.quavavik.QuavavikClient;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public class WorldJoinMixin {

    /**
     * Runs after the injected method body finishes. Nothing is scheduled unless a non-empty token
     * is stored and auto-run on join is enabled.
     */
    @Inject(at = @At("TAIL"), method = "init")
    private void onPlayerJoin(CallbackInfo info) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        // Check if we're authenticated
        String token = QuavavikClient.config.getToken();
        if (token != null && !token.isEmpty()) {
            // Auto-execute the /maps command after a short delay
            if (QuavavikClient.config.isAutoRunMapsOnJoin()) {
                scheduleMapsCommand(client, 40);
            }
        }
    }

    /**
     * Counts down by re-queuing itself through client.execute. A start of 40 queues 40 countdown
     * tasks plus one final task, 41 in all, before the command is sent. The player is checked
     * again in the final task because it may be gone by then.
     */
    private void scheduleMapsCommand(class_310 client, int ticksRemaining) {
        if (ticksRemaining <= 0) {
            client.execute(() -> {
                if (client.field_1724 != null) {

                    // Use reflection to handle different Minecraft versions
                    executeCommandCompatibly(client.field_1724, "maps");
                }
            });
        } else {
            client.execute(() -> scheduleMapsCommand(client, ticksRemaining - 1));
        }
    }

    /**
     * Execute a command compatibly across different Minecraft versions using reflection
     */
    private void executeCommandCompatibly(class_746 player, String command) {
        // Candidates are tried in order and the first method found wins. Only
        // NoSuchMethodException moves on to the next one. Any failure inside invoke jumps to the
        // outer catch, so later candidates are skipped.
        try {
            // Get the network handler
            Object networkHandler = player.field_3944;
            Class<?> networkHandlerClass = networkHandler.getClass();

            // Try different method identification approaches
            try {
                // The command text is passed without a leading slash.
                Method sendCommandMethod = networkHandlerClass.getMethod("sendCommand", String.class, boolean.class);
                sendCommandMethod.invoke(networkHandler, command, false);
                return; // Success!
            } catch (NoSuchMethodException e) {
                // Continue to other approaches
            }

            try {
                Method sendCommandMethod = networkHandlerClass.getMethod("sendCommand", String.class);
                sendCommandMethod.invoke(networkHandler, command);
                return; // Success!
            } catch (NoSuchMethodException e) {
                // Continue to other approaches
            }

            // Try other method names as fallback
            String[] methodNames = {"method_45731", "sendChatMessage"};
            for (String methodName : methodNames) {
                try {
                    Method method = networkHandlerClass.getMethod(methodName, String.class);
                    method.invoke(networkHandler, command);
                    return; // Success!
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }

            // If all else fails, send a chat message instead
            player.method_7353(class_2561.method_43470("§7[Auto-executing: " + command + "]"), false);

        } catch (Exception e) {
            // Any failure ends here, including a null network handler, and only the local notice
            // is shown.
            System.err.println("Failed to execute command '" + command + "' via reflection: " + e.getMessage());
            // Fallback - just send a message
            try {
                player.method_7353(class_2561.method_43470("§7[Auto-executing: " + command + "]"), false);
            } catch (Exception ex) {
                System.err.println("Failed to send fallback message: " + ex.getMessage());
            }
        }
    }
}
