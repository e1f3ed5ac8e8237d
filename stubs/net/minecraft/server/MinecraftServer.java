// Stand-in for the integrated server of a single-player world: only its overworld.
package net.minecraft.server;

import net.minecraft.class_3218;

public class MinecraftServer {
    private final class_3218 overworld;

    public MinecraftServer(long seed) {
        this.overworld = new class_3218(seed);
    }

    public class_3218 method_30002() {
        return overworld;
    }
}
