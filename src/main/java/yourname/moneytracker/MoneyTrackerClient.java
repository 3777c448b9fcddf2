/*
 * Tracks money activity on the server detected at join by coordinating "bal" requests, a paged "ah
 * history" check, expiry of old auction listings and the grouping of sell events into batches.
 * Coordination runs through public static flags that any code can read or change, so the order in
 * which they are set and cleared matters. On JOIN the server name is recorded and state reset, and
 * three seconds later the optional expiry and history check runs; stopping that check then starts
 * the login balance check. Each client tick sends a balance request when the game becomes or stays
 * inactive and finalizes timed-out sell batches. DISCONNECT saves any pending batch before
 * clearing everything.
 */
package yourname.moneytracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_433;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class MoneyTrackerClient implements ClientModInitializer {

    /**
     * Taken from field_3761 of method_1558() on JOIN and cleared on DISCONNECT; it is the key into
     * serverTransactions, and while it is null or blank isConnectedToTrackedServer returns false,
     * which turns off tracking.
     */
    public static String detectedServerName = null;

    /**
     * A pending batch exists while currentSellAllBatchAmount is above 0; lastSellAllTime of 0
     * means no sale time has been recorded, and finalizeSellAllBatch then falls back to the
     * current time.
     */
    public static long lastSellAllTime = 0;
    public static double currentSellAllBatchAmount = 0;
    public static List<String> currentSellAllBatchDescriptions = new ArrayList<>();
    public static boolean isCurrentBatchMixedOrSellHand = false; // Track batch type for finalization

    /**
     * Set together with balanceCheckType by triggerLoginBalanceCheck, and cleared together
     * whenever the login "bal" cannot be sent or state is reset.
     */
    public static boolean awaitingBalResponse = false;
    public static String balanceCheckType = "NONE"; // NONE, LOGIN

    /**
     * The previous tick's focus and pause state; default values mean "active", so the first
     * tracked tick is not taken as a change out of inactivity.
     */
    private static boolean wasWindowFocused = true;
    private static boolean wasGamePaused = false;
    private static int unfocusedTickCounter = 0;
    private static final int UNFOCUSED_CHECK_INTERVAL_TICKS = 1200; // 1 minute (60 seconds * 20 TPS)
    public static boolean awaitingUnfocusedBalResponse = false;

    public static String itemNameAwaitingPrice = null;
    public static boolean awaitingSilentBalResponseForAH = false;
    public static boolean awaitingAHBuyPriceCalculation = false;
    public static double loggedChangeSinceBalanceCheck = 0; // Money earned minus spent in chat since the last balance line

    public static boolean awaitingAhHistoryResponse = false;
    public static int currentAhHistoryPage = 0;
    private static long lastAhHistoryCommandSentTime = 0;
    /**
     * While waiting for this gap to pass, sendAhHistoryCommand retries every half of it, that is
     * every 550 ms.
     */
    private static final long AH_HISTORY_PAGE_DELAY_MS = 1100; // ~1.1 seconds
    /**
     * 7 days × 24 h × 3600 s × 1000 ms = 604,800,000 ms.
     */
    private static final long SEVEN_DAYS_MS = 604800000L;

    @Override
    public void onInitializeClient() {
        // Registering the config first lets the later AutoConfig.getConfigHolder(...).save() calls
        // find their holder.
        AutoConfig.register(MoneyTrackerConfig.class, GsonConfigSerializer::new);

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            TransactionsCommand.register(dispatcher);
            SellAllCommand.register(dispatcher);
            TotalsCommand.register(dispatcher);
            StatsCommand.register(dispatcher);
            TopSourcesCommand.register(dispatcher);
            SearchCommand.register(dispatcher);
        });

        // Fabric passes the command text without its slash, and only an exact "ah" (in any case)
        // starts the silent balance request; "ah history 1" does not.
        ClientSendMessageEvents.COMMAND.register(command -> {
            if (!isConnectedToTrackedServer()) return;
            if (command.equalsIgnoreCase("ah")) {
                class_310 client = class_310.method_1551();
                if (client != null) { // Player is checked in sendBalCommand
                    System.out.println("[MoneyTracker] Detected /ah command via SendMessage event.");
                    // Clears any stale item name or purchase flag left from an earlier /ah before
                    // the new silent request is flagged.
                    resetAHState();
                    awaitingSilentBalResponseForAH = true;
                    sendBalCommand(client, "AH_COMMAND_TRIGGER");
                }
            }
            if (awaitingAhHistoryResponse && command.equalsIgnoreCase("bal")) {
                System.out.println("[MoneyTracker] Suppressed manual /bal during AH history check.");
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

        // The server name is cleared before the resets so that stopAhHistoryCheck, reached through
        // resetBalanceCheckState, finds no tracked server and skips its login balance check. A
        // sell batch still pending here is dropped without being saved.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            System.out.println("[MoneyTracker] Player JOIN event fired. Resetting state...");
            detectedServerName = null;
            resetSellAllBatch();
            resetBalanceCheckState();
            // When method_1558() is null the name stays null, and everything scheduled below skips
            // its work.
            if (client.method_1558() != null) detectedServerName = client.method_1558().field_3761;

            // Runs on the client thread three seconds after JOIN, so the connection must be checked
            // again before doing anything; the player may have left or opened a singleplayer world
            // in the meantime.
            CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS, client).execute(() -> {
                class_310 currentClient = class_310.method_1551();
                if (currentClient == null || currentClient.field_1724 == null || currentClient.method_1562() == null || currentClient.method_1496()) {
                    System.out.println("[MoneyTracker] No longer connected after 3s delay, skipping AH History/Login Balance checks.");
                    return;
                }
                System.out.println("[MoneyTracker] Post-join delay complete. Connected: " + (currentClient.method_1562() != null) + ", Server detected: " + detectedServerName);

                if (isConnectedToTrackedServer()) {
                    MoneyTrackerConfig config = MoneyTrackerConfig.get();
                    // With the history check on, the login balance check is left to
                    // stopAhHistoryCheck, so it runs only after the history pages are done.
                    if (config.checkAhHistoryOnLogin) {
                        startAhHistoryCheck(currentClient); // This will trigger login BAL check upon completion
                    } else {
                        System.out.println("[MoneyTracker] AH History check disabled in config. Skipping.");
                        triggerLoginBalanceCheck(currentClient);
                    }
                } else {
                    System.out.println("[MoneyTracker] Server not detected after 3s delay, skipping AH History/Login Balance checks.");
                }
            });
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            System.out.println("[MoneyTracker] DISCONNECT event fired.");
            // Must run before the name is cleared, because getCurrentDetectedServerData returns
            // null without a name and the batch would then not be saved.
            finalizeSellAllBatchIfNeeded(getCurrentDetectedServerData());
            System.out.println("[MoneyTracker] Disconnect cleanup." + (detectedServerName != null ? " Was on tracked server: " + detectedServerName : " Was not on tracked server."));
            detectedServerName = null;
            resetSellAllBatch();
            resetBalanceCheckState();
            System.out.println("[MoneyTracker] Disconnected, state reset.");
        });

        System.out.println("[MoneyTracker] Client Initialized.");
    }

    /**
     * Sends inactivity balance requests and times out sell batches; the previous focus and pause
     * state is kept between ticks.
     */
    private void onClientTick(class_310 client) {
        if (awaitingAhHistoryResponse) {
            // This early return also skips the focus update and the batch timeout, so a sell batch
            // cannot time out until the history check ends.
            return; // Keep this check to pause other actions during history check
        }

        if (!isConnectedToTrackedServer() || client.field_1724 == null || client.method_1562() == null) {
            // Resets only when the stored state is not already the default, so leaving a tracked
            // server forgets any inactivity that was in progress.
            if (!wasWindowFocused || wasGamePaused) resetUnfocusedState();
            return;
        }

        boolean isFocusedNow = client.method_1569();
        boolean isPausedNow = client.field_1755 instanceof class_433;
        // Inactive means not focused by method_1569() or field_1755 being a class_433 screen.
        boolean isInactiveNow = !isFocusedNow || isPausedNow;
        boolean wasInactive = !wasWindowFocused || wasGamePaused;

        // Active to inactive sends "bal" at once, inactive to active resets the counter, and
        // staying inactive counts ticks; for example, unfocusing at tick 0 sends one request, and
        // another is sent at tick 1200 if the game is still inactive.
        if (!awaitingSilentBalResponseForAH && !awaitingAHBuyPriceCalculation) {
            if (!wasInactive && isInactiveNow) {
                System.out.println("[MoneyTracker] Game became inactive (unfocused or paused). Sending /bal.");
                awaitingUnfocusedBalResponse = true;
                sendBalCommand(client, "INACTIVE_TRANSITION");
                unfocusedTickCounter = 0;
            } else if (wasInactive && !isInactiveNow) {
                System.out.println("[MoneyTracker] Game became active (focused and unpaused). Resetting unfocus state.");
                unfocusedTickCounter = 0;
            } else if (isInactiveNow) {
                unfocusedTickCounter++;
                // 1 minute (1200 ticks) fixed interval
                if (unfocusedTickCounter >= UNFOCUSED_CHECK_INTERVAL_TICKS) {
                    System.out.println("[MoneyTracker] Still inactive for 1 min. Sending periodic /bal.");
                    awaitingUnfocusedBalResponse = true;
                    sendBalCommand(client, "INACTIVE_PERIODIC");
                    unfocusedTickCounter = 0;
                }
            }
        } else {
            // While an AH balance request is pending, no inactivity request is sent, and a change
            // of state during that time is recorded below without sending one.
            unfocusedTickCounter = 0;
        }

        // Updated only after the comparisons above, because those need the previous tick's values.
        wasWindowFocused = isFocusedNow;
        wasGamePaused = isPausedNow;

        // For example, with sellAllBatchTimeMs at 3000 and a last sale at 10,000 ms, the batch is
        // finalized on the first tick after 13,000 ms. Mixed or sell-hand batches never time out
        // here and are finalized only through finalizeSellAllBatchIfNeeded or
        // finalizeSellAllBatch.
        if (currentSellAllBatchAmount > 0 && lastSellAllTime > 0 && (System.currentTimeMillis() - lastSellAllTime) > MoneyTrackerConfig.get().sellAllBatchTimeMs && !isCurrentBatchMixedOrSellHand) {
            System.out.println("[MoneyTracker] SellAll batch timed out. Finalizing.");
            finalizeSellAllBatchIfNeeded(getCurrentDetectedServerData());
        }
    }

    /**
     * Moves each listing placed more than seven days ago into allTransactions as a zero-amount
     * "Delisted" entry. A listing exactly 604,800,000 ms old is kept, because the test is strictly
     * greater. Nothing is saved here; stopAhHistoryCheck saves afterwards.
     */
    private static void checkAndLogExpiredAhListings(MoneyTrackerConfig.ServerData serverData) {
        if (serverData == null || serverData.pendingAhListings == null || serverData.pendingAhListings.isEmpty()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        boolean changed = false;
        int maxLogSize = MoneyTrackerConfig.get().maxLogSize;
        System.out.println("[MoneyTracker] Checking for expired AH listings (older than 7 days)...");
        Iterator<MoneyTrackerConfig.PendingListing> iterator = serverData.pendingAhListings.iterator();
        while (iterator.hasNext()) {
            MoneyTrackerConfig.PendingListing listing = iterator.next();
            if (currentTime - listing.timestampListed > SEVEN_DAYS_MS) {
                System.out.println("[MoneyTracker] Found expired listing: " + listing);
                String sourceDest = "AH Expired: " + listing.quantity + "x " + listing.itemName;
                // SimpleDateFormat uses the JVM's default time zone, so the listed time is shown
                // in local time.
                String description = String.format("Listing from %s expired.", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(listing.timestampListed)));
                MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(currentTime, "Delisted", 0.0, sourceDest, description);
                addTransactionToList(serverData.allTransactions, tx, maxLogSize);
                System.out.println("[MoneyTracker] Logged Expired AH Item as Delisted: " + sourceDest);
                // Removing through the iterator allows removal while the list is being walked.
                iterator.remove();
                changed = true;
            }
        }
        if (changed) System.out.println("[MoneyTracker] Finished expiry check, removed expired items.");
        else System.out.println("[MoneyTracker] No expired AH listings found.");
    }

    /**
     * Runs the expiry check, then begins paging at 1; with lastAhHistoryCommandSentTime at 0 the
     * first page is sent without waiting.
     */
    public static void startAhHistoryCheck(class_310 client) {
        if (!isConnectedToTrackedServer()) {
            System.out.println("[MoneyTracker] Cannot start AH history check: Not connected to a tracked server.");
            return;
        }
        if (awaitingAhHistoryResponse) {
            System.out.println("[MoneyTracker] AH history check is already in progress.");
            return;
        }
        MoneyTrackerConfig.ServerData serverData = getCurrentDetectedServerData();
        if (serverData == null) {
            System.err.println("[MoneyTracker] Cannot start AH history check: ServerData is null.");
            return;
        }
        System.out.println("[MoneyTracker] Starting AH History check...");
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("§6[MoneyTracker] Checking AH history/expiry... (Chat will be suppressed)"), false);
        }
        checkAndLogExpiredAhListings(serverData);
        awaitingAhHistoryResponse = true;
        currentAhHistoryPage = 1; // Start checking from page 1
        lastAhHistoryCommandSentTime = 0;
        sendAhHistoryCommand(client);
    }

    /**
     * Each call sends one page, then schedules itself on the client executor 1100 ms later with
     * the page number raised. With maxPages 3, pages 1, 2 and 3 are sent, and the call for page 4
     * stops the check roughly 3.3 s after the start.
     */
    private static void sendAhHistoryCommand(class_310 client) {
        // Clearing awaitingAhHistoryResponse ends the chain here; stopAhHistoryCheck then does
        // nothing if the page has already been reset to 0.
        if (client == null || client.method_1562() == null || !awaitingAhHistoryResponse) {
            System.out.println("[MoneyTracker] Aborting sendAhHistoryCommand (client null, disconnected, or check stopped).");
            stopAhHistoryCheck(client);
            return;
        }
        int maxPages = MoneyTrackerConfig.get().maxAhHistoryPagesToCheck;
        if (currentAhHistoryPage > maxPages) {
            System.out.println("[MoneyTracker] Reached max history pages (" + maxPages + "). Stopping check.");
            stopAhHistoryCheck(client);
            return;
        }
        long timeNow = System.currentTimeMillis();
        // Only a call that arrives earlier than 1100 ms after the last send takes this branch; the
        // scheduled chain normally arrives just as the gap ends.
        if (lastAhHistoryCommandSentTime != 0 && (timeNow - lastAhHistoryCommandSentTime) < AH_HISTORY_PAGE_DELAY_MS) {
            System.out.println("[MoneyTracker] Waiting before sending next history command...");
            // The client is fetched again when the task runs rather than captured, in case it
            // changed during the wait.
            CompletableFuture.delayedExecutor(AH_HISTORY_PAGE_DELAY_MS / 2, TimeUnit.MILLISECONDS, client).execute(() -> sendAhHistoryCommand(class_310.method_1551()));
            return;
        }
        String command = "ah history " + currentAhHistoryPage;
        System.out.println("[MoneyTracker] Sending command: " + command);
        client.method_1562().method_45731(command);
        lastAhHistoryCommandSentTime = timeNow;
        CompletableFuture.delayedExecutor(AH_HISTORY_PAGE_DELAY_MS, TimeUnit.MILLISECONDS, client).execute(() -> {
            class_310 currentClient = class_310.method_1551();
            if (currentClient != null && awaitingAhHistoryResponse) {
                currentAhHistoryPage++;
                sendAhHistoryCommand(currentClient);
            } else if (awaitingAhHistoryResponse) {
                System.out.println("[MoneyTracker] History check stopped or client became null before next page.");
                // With a null client, stopAhHistoryCheck skips the chat message, and
                // triggerLoginBalanceCheck then skips the balance check.
                stopAhHistoryCheck(currentClient);
            }
        });
    }

    /**
     * Clears the paging state, saves the config to keep the removals from the expiry check, then
     * starts the login balance check. It goes on when the flag is off but the page is not 0.
     */
    public static void stopAhHistoryCheck(class_310 client) {
        if (!awaitingAhHistoryResponse && currentAhHistoryPage == 0) return; // Avoid redundant calls
        System.out.println("[MoneyTracker] Finished AH History/Expiry check.");
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("§a[MoneyTracker] AH history/expiry check complete."), false);
        }
        // Cleared before triggerLoginBalanceCheck runs, because sendBalCommand holds back "bal"
        // while this flag is true.
        awaitingAhHistoryResponse = false;
        currentAhHistoryPage = 0;
        lastAhHistoryCommandSentTime = 0;
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save config changes from expiry check
        triggerLoginBalanceCheck(client); // Proceed to next step
    }

    /**
     * A lastKnownBalance of -1.0 counts as "no balance recorded", and in that case no login check
     * is made. The flags are set before sending so that sendBalCommand can clear them if the send
     * fails.
     */
    private static void triggerLoginBalanceCheck(class_310 client) {
        if (!isConnectedToTrackedServer()) {
            System.out.println("[MoneyTracker] Skipping login balance check: Not connected/detected.");
            return;
        }
        if (client == null || client.field_1724 == null) {
            System.out.println("[MoneyTracker] Skipping login balance check: Client/Player null.");
            return;
        }
        MoneyTrackerConfig.ServerData serverData = getCurrentDetectedServerData();
        if (serverData != null && serverData.lastKnownBalance != -1.0) {
            System.out.println("[MoneyTracker] Sending LOGIN /bal check for: " + detectedServerName);
            awaitingBalResponse = true;
            balanceCheckType = "LOGIN";
            sendBalCommand(client, "LOGIN_JOIN");
        } else {
            System.out.println("[MoneyTracker] No previous balance found for " + detectedServerName + ", skipping LOGIN /bal check.");
        }
    }

    /**
     * The reason decides which pending flag is cleared when "bal" is held back or cannot be sent,
     * so no flag is left waiting for a reply that will not come. The "INACTIVE" prefix covers both
     * INACTIVE_TRANSITION and INACTIVE_PERIODIC. The reason must not be null, since equals is
     * called on it.
     */
    public static void sendBalCommand(class_310 client, String reason) {
        if (awaitingAhHistoryResponse) {
            System.out.println("[MoneyTracker] Suppressed /bal command (" + reason + ") during AH history check.");
            if (reason.equals("AH_PURCHASE_TRIGGER")) {
                awaitingAHBuyPriceCalculation = false; awaitingSilentBalResponseForAH = false;
                System.err.println("[MoneyTracker] AH Purchase price calculation aborted due to ongoing history check.");
                itemNameAwaitingPrice = null;
            }
            if (reason.equals("AH_COMMAND_TRIGGER")) awaitingSilentBalResponseForAH = false;
            if (reason.startsWith("INACTIVE")) awaitingUnfocusedBalResponse = false;
            if (reason.equals("LOGIN_JOIN")) { awaitingBalResponse = false; balanceCheckType = "NONE"; }
            return;
        }
        if (client != null && client.field_1724 != null && client.method_1562() != null && isConnectedToTrackedServer()) {
            // Sent without a slash through method_45731, the same way as the history commands.
            client.method_1562().method_45731("bal");
        } else {
            System.err.println("[MoneyTracker] Could not send /bal (" + reason + "): client/player/handler null or not connected to tracked server.");
            if (reason.startsWith("INACTIVE")) awaitingUnfocusedBalResponse = false;
            if (reason.equals("LOGIN_JOIN")) { awaitingBalResponse = false; balanceCheckType = "NONE"; } // Reset login check state
            if (reason.equals("AH_COMMAND_TRIGGER") || reason.equals("AH_PURCHASE_TRIGGER")) {
                resetAHState(); // Reset AH-related flags on failure
            }
        }
    }

    private static void resetUnfocusedState() {
        wasWindowFocused = true; wasGamePaused = false; unfocusedTickCounter = 0;
    }

    public static void resetAHState() {
        itemNameAwaitingPrice = null;
        awaitingSilentBalResponseForAH = false;
        awaitingAHBuyPriceCalculation = false;
    }

    /**
     * Also ends any history check, which saves the config and, if a tracked server is still
     * connected, starts a login balance check.
     */
    public static void resetBalanceCheckState() {
        resetUnfocusedState(); resetAHState();
        awaitingBalResponse = false; balanceCheckType = "NONE";
        awaitingUnfocusedBalResponse = false;
        stopAhHistoryCheck(class_310.method_1551()); // Ensure history check is stopped
    }

    /**
     * Returns null when no server name is known. Otherwise it creates the map and this server's
     * entry on first use, and fills in any null list so callers can add to it directly. The new
     * entry is not saved here.
     */
    public static MoneyTrackerConfig.ServerData getCurrentDetectedServerData() {
        if (detectedServerName == null || detectedServerName.isBlank()) return null;
        MoneyTrackerConfig c = MoneyTrackerConfig.get();
        if (c.serverTransactions == null) c.serverTransactions = new HashMap<>();
        MoneyTrackerConfig.ServerData d = c.serverTransactions.computeIfAbsent(detectedServerName, id -> { System.out.println("[MoneyTracker] Creating new ServerData for: " + id); return new MoneyTrackerConfig.ServerData(); });
        if (d != null) {
            if (d.allTransactions == null) d.allTransactions = new ArrayList<>();
            if (d.sellAllTransactions == null) d.sellAllTransactions = new ArrayList<>();
            if (d.pendingAhListings == null) d.pendingAhListings = new ArrayList<>(); // Ensure pending listings list exists
        }
        return d;
    }

    public static boolean isConnectedToTrackedServer() {
        class_310 c = class_310.method_1551();
        // Requires field_1687 and the method_1562() handler to be present, method_1496() to be
        // false and a non-blank server name.
        boolean clientConnected = c != null && c.field_1687 != null && !c.method_1496() && c.method_1562() != null;
        boolean serverDetected = detectedServerName != null && !detectedServerName.isBlank();
        return clientConnected && serverDetected;
    }

    public static String getCurrentServerId() { return detectedServerName; }

    /**
     * Does nothing unless a positive batch amount is pending, and uses maxLogSize from the config.
     */
    public static void finalizeSellAllBatchIfNeeded(MoneyTrackerConfig.ServerData serverData) {
        if (serverData != null && currentSellAllBatchAmount > 0) {
            System.out.println("[MoneyTracker] Finalizing pending sell batch.");
            finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize);
        }
    }

    /**
     * Writes the whole batch as one SellAll transaction; for example, sales of 100 and 50
     * described "A" and "B" give 150 with the description "A | B". The batch is reset even when
     * serverData is null, so a pending batch is then discarded.
     */
    public static void finalizeSellAllBatch(MoneyTrackerConfig.ServerData serverData, int maxLogSize) {
        if (serverData != null && currentSellAllBatchAmount > 0) {
            String description = String.join(" | ", currentSellAllBatchDescriptions);
            String batchSourceDest = isCurrentBatchMixedOrSellHand ? "Sell Hand Batch" : "Sell All Batch";
            MoneyTrackerConfig.Transaction t = new MoneyTrackerConfig.Transaction(lastSellAllTime > 0 ? lastSellAllTime : System.currentTimeMillis(), "SellAll", currentSellAllBatchAmount, batchSourceDest, description);
            addTransactionToList(serverData.sellAllTransactions, t, maxLogSize);
            System.out.println("[MoneyTracker] Finalized " + batchSourceDest + ": " + String.format("%.2f", t.amount));
            AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
        }
        resetSellAllBatch();
    }

    /**
     * Null list or null transaction is ignored; otherwise the list is pruned to maxSize after
     * every append.
     */
    public static void addTransactionToList(List<MoneyTrackerConfig.Transaction> list, MoneyTrackerConfig.Transaction tx, int maxSize) {
        if (list == null || tx == null) return;
        list.add(tx);
        MoneyTrackerConfig.pruneList(list, maxSize);
    }

    private static void resetSellAllBatch() {
        currentSellAllBatchAmount = 0;
        // Cleared in place when present, so the same list object is kept.
        if (currentSellAllBatchDescriptions != null) currentSellAllBatchDescriptions.clear();
        else currentSellAllBatchDescriptions = new ArrayList<>();
        lastSellAllTime = 0;
        isCurrentBatchMixedOrSellHand = false;
    }
}
