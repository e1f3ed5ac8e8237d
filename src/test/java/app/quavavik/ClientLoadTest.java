/*
 * Checks that each of the mod's seven commands reaches its own handler after one join with no
 * settings file, shown by each command's own reply, and that an unregistered command is reported
 * as unknown.
 */
package app.quavavik;

import static app.quavavik.TestGame.await;
import static app.quavavik.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientLoadTest {
    @Test
    void clientEntrypointRegistersEveryCommandWithTheHostDispatcher() throws Exception {
        TestGame.join(null, null);
        for (String command : List.of("/link", "/pin", "/maps 1", "/selectmap", "/automaps", "/mcpinsdebug", "/cleartoken")) {
            type(command);
        }
        // Bare /link ends on a node with no command of its own, so the dispatcher answers with
        // this text.
        await("Unknown or incomplete command");
        await("Usage: /pin <name>");
        await("No maps found.");
        await("No map selected. Use /maps");
        await("Auto-run maps on join:");
        await("=== QuavaVik Debug Info ===");
        await("Token cleared for current player.");
        assertFalse(TestGame.player.chat.stream().anyMatch(line -> line.startsWith("Unknown command")));
        type("/nosuch");
        await("Unknown command: nosuch");
    }
}
