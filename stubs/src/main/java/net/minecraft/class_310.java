// Stand-in for Minecraft's MinecraftClient: the client the mod runs in. There is no game here: a tick
// every 50 ms, and console lines from standard input for what the player and the server do.
package net.minecraft;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    /** The player, while in a world. */
    public volatile class_746 field_1724;
    /** The world, while in one. */
    public volatile class_638 field_1687;
    /** The open screen, or null. */
    public volatile class_437 field_1755;
    private volatile class_634 networkHandler;
    private volatile class_642 serverEntry;
    private volatile boolean focused = true;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
        @Override public void sendFeedback(class_2561 message) { show(message); }
        @Override public void sendError(class_2561 message) { show(message); }
    };

    /** The client. */
    public static class_310 method_1551() { return instance; }

    /** Runs the task on the client thread, before its next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** The network handler, while connected. */
    public class_634 method_1562() { return networkHandler; }

    /** Whether a singleplayer world runs; the stand-in client only joins servers. */
    public boolean method_1496() { return false; }

    /** Whether the window has the focus. */
    public boolean method_1569() { return focused; }

    /** The entry of the server joined, while connected. */
    public class_642 method_1558() { return serverEntry; }

    /** Chat: the plain text, without its § codes. */
    static void show(class_2561 message) {
        System.out.println("[chat] " + message.getString().replaceAll("§.", ""));
    }

    /**
     * Creates the mods' client entrypoints, hands them the command dispatcher, then runs the client on
     * this thread until standard input ends: a tick every 50 ms after the tasks handed to it, and each
     * console line in turn.
     */
    public static void run(List<String> entrypoints) throws Exception {
        instance = new class_310();
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // This registers once for the whole run; Fabric API fires the callback on each server
        // join, with a fresh dispatcher.
        ClientCommandRegistrationCallback.EVENT.invoker().register(instance.dispatcher, new class_7157());

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        });
        console.setDaemon(true);
        console.start();

        long nextTick = System.currentTimeMillis();
        long resumeAt = 0;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= nextTick) {
                for (Runnable task; (task = instance.tasks.poll()) != null; ) task.run();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(instance);
                nextTick += 50;
            } else if (now < resumeAt) {
                Thread.sleep(Math.min(resumeAt, nextTick) - now);
            } else {
                Optional<String> line = lines.poll(nextTick - now, TimeUnit.MILLISECONDS);
                if (line == null) continue;
                if (line.isEmpty()) break;
                resumeAt = instance.handle(line.get());
            }
        }
        if (instance.networkHandler != null) instance.leave();
    }

    /** Handles one console line; returns the time before which the next line waits. */
    private long handle(String line) {
        String word = line.split(" ", 2)[0];
        if (word.equals(":wait")) return System.currentTimeMillis() + Long.parseLong(line.substring(6).trim());
        if (word.equals(":join")) join(line.substring(6).trim());
        else if (line.equals(":leave")) leave();
        else if (line.equals(":unfocus") || line.equals(":focus")) focused = line.equals(":focus");
        else if (line.equals(":pause")) field_1755 = new class_433();
        else if (line.equals(":resume")) field_1755 = null;
        else if (line.startsWith("/") && dispatcher.getRoot().getChild(word.substring(1)) != null) {
            try {
                dispatcher.execute(line.substring(1), commandSource);
            } catch (CommandSyntaxException e) {
                commandSource.sendError(class_2561.method_43470("§c" + e.getMessage()));
            }
        } else if (networkHandler == null) System.out.println("[client] Not connected: " + line);
        else if (line.startsWith("/")) networkHandler.method_45731(line.substring(1));
        else if (word.equals(":chat")) networkHandler.method_43596(new class_7438(new class_7608(line.substring(6)), null));
        else networkHandler.method_43597(new class_7439(class_2561.method_43470(line)));
        return 0;
    }

    private void join(String address) {
        field_1687 = new class_638();
        field_1724 = new class_746();
        serverEntry = new class_642(address);
        networkHandler = new class_634();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, null, this);
    }

    private void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        networkHandler = null;
        serverEntry = null;
        field_1724 = null;
        field_1687 = null;
        field_1755 = null;
    }
}
