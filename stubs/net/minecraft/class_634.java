// Stand-in for the client's network handler (ClientPlayNetworkHandler). A typed command goes to
// the client commands of Fabric API first; with no server here, what they refuse comes back red.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

public class class_634 {
    public void method_45731(String command) {
        try {
            ClientCommandManager.getActiveDispatcher().execute(command, null);
        } catch (CommandSyntaxException e) {
            class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c" + e.getMessage()), false);
        }
    }
}
