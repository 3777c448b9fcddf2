/*
 * Test helper that starts the client's main class in a child JVM, using the test's own Java and
 * classpath, inside a fresh temporary game directory. It writes the script lines to standard input
 * and keeps the combined output. Afterwards, chat() picks the lines shown to the player out of
 * that output, config(), server() and records() read the config file the run saved, and configWith
 * and tx build config JSON text for a run to start from.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Runs the stand-in client as a player would: a fresh game directory, a script on standard input. */
final class ClientRun {
    /**
     * The server key read by server() and written by configWith; scripts join this same host.
     */
    static final String SERVER = "play.example.net";

    final Path gameDir;
    final String output;

    private ClientRun(Path gameDir, String output) {
        this.gameDir = gameDir;
        this.output = output;
    }

    /** Writes config/moneytracker.json first when config is not null. */
    static ClientRun run(String config, String... script) throws Exception {
        // Each run gets its own directory, so no config is carried from one run to the next.
        Path gameDir = Files.createTempDirectory("moneytracker");
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/moneytracker.json"), config);
        }
        // Reusing java.home and java.class.path gives the child the same Java and the same classes
        // as the test JVM. Merging stderr puts error text into the output that assertion messages
        // show.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .directory(gameDir.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the last line marks the end of the script for the child.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", script) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // This blocks until the child closes its output, so waitFor below normally returns at
        // once; after 60 seconds it fails the test with the full output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return new ClientRun(gameDir, output);
    }

    /** What the player was shown, in order. */
    List<String> chat() {
        List<String> chat = new ArrayList<>();
        // substring(7) removes the 7-character "[chat] " prefix.
        output.lines().filter(line -> line.startsWith("[chat] ")).forEach(line -> chat.add(line.substring(7)));
        return chat;
    }

    JsonObject config() throws Exception {
        // Reads the file again on every call, so it shows what the client saved; if no config file
        // exists, it throws.
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/moneytracker.json"))).getAsJsonObject();
    }

    JsonObject server() throws Exception {
        return config().getAsJsonObject("serverTransactions").getAsJsonObject(SERVER);
    }

    /** The saved entries of one of the server's lists, as "type amount sourceDest". */
    List<String> records(String list) throws Exception {
        List<String> records = new ArrayList<>();
        for (JsonElement element : server().getAsJsonArray(list)) {
            JsonObject tx = element.getAsJsonObject();
            // The amount goes through getAsDouble, so a saved 1100 prints as "1100.0".
            records.add(tx.get("type").getAsString() + " " + tx.get("amount").getAsDouble() + " " + tx.get("sourceDest").getAsString());
        }
        return records;
    }

    /** A config of one server with the given transactions, its history check off. */
    static String configWith(String transactions, String sellBatches, String pendingListings, double lastKnownBalance) {
        // The three list arguments are put in as is, so callers pass comma-joined JSON objects,
        // and an empty string gives an empty array. A balance of -1 marks a balance never seen.
        return "{\"checkAhHistoryOnLogin\": false, \"serverTransactions\": {\"" + SERVER + "\": {\"allTransactions\": [" + transactions
                + "], \"sellAllTransactions\": [" + sellBatches + "], \"pendingAhListings\": [" + pendingListings
                + "], \"lastKnownBalance\": " + lastKnownBalance + "}}}";
    }

    static String tx(long timestamp, String type, double amount, String sourceDest) {
        // sourceDest and type are inserted without escaping, so they must not contain quotes or
        // backslashes.
        return "{\"timestamp\": " + timestamp + ", \"type\": \"" + type + "\", \"amount\": " + amount + ", \"sourceDest\": \"" + sourceDest + "\", \"description\": \"\"}";
    }
}
