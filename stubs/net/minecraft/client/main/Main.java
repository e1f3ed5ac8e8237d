// Stand-in for the start of the Minecraft client with Fabric Loader, Fabric API and Mixin. It loads
// the mod as its fabric.mod.json names it, joins a world as the system properties game.uuid,
// game.pos, game.dimension and game.seed say, then ticks 20 times a second and sends each line
// typed on standard input that starts with / as a command. Chat lines go to standard output.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class Main {
    private static final String END_OF_INPUT = new String("end of input");

    public static void main(String[] args) throws Exception {
        start();
        String[] pos = System.getProperty("game.pos", "0,64,0").split(",");
        String seed = System.getProperty("game.seed");
        join(System.getProperty("game.uuid", "00000000-0000-0000-0000-000000000000"),
                Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]),
                System.getProperty("game.dimension", "minecraft:overworld"), seed == null ? null : Long.parseLong(seed));

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line);
                }
            } catch (Exception e) {
                System.err.println("Failed to read input: " + e.getMessage());
            }
            typed.add(END_OF_INPUT);
        });
        input.setDaemon(true);
        input.start();

        class_310 client = class_310.method_1551();
        for (String line = null; line != END_OF_INPUT; line = typed.poll(50, TimeUnit.MILLISECONDS)) {
            if (line != null && line.startsWith("/")) {
                client.field_1724.field_3944.method_45731(line.substring(1));
            }
            client.runTasks();
        }
    }

    /**
     * As Fabric Loader and Fabric API do: runs the "main" then the "client" entrypoints, then fires
     * the client command registration with the dispatcher that typed commands go through.
     */
    public static void start() throws Exception {
        JsonObject entrypoints = read("fabric.mod.json").getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), null);
    }

    /**
     * Joins a world: single-player with an integrated server when seed is given, else a remote
     * server. The player's init() is followed, as Mixin weaves it, by the client mixins' @Inject
     * handlers at TAIL of "init".
     */
    public static class_746 join(String uuid, double x, double y, double z, String dimension, Long seed) throws Exception {
        class_310 client = class_310.method_1551();
        client.server = seed == null ? null : new MinecraftServer(seed);
        client.field_1687 = new class_638(dimension);
        client.field_1724 = new class_746(uuid, x, y, z);
        client.field_1724.init();
        for (JsonElement config : read("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject mixins = read(config.getAsString());
            for (JsonElement name : mixins.getAsJsonArray("client")) {
                Object mixin = create(mixins.get("package").getAsString() + "." + name.getAsString());
                for (Method method : mixin.getClass().getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    if (inject != null && Arrays.asList(inject.method()).contains("init")
                            && Arrays.stream(inject.at()).anyMatch(at -> at.value().equals("TAIL"))) {
                        method.setAccessible(true);
                        method.invoke(mixin, new CallbackInfo("init", false));
                    }
                }
            }
        }
        return client.field_1724;
    }

    private static JsonObject read(String resource) throws Exception {
        try (InputStreamReader in = new InputStreamReader(Main.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
