package yourname.moneytracker.mixin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7438;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yourname.moneytracker.MoneyTrackerClient;
import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Mixin to intercept incoming chat messages and process transactions.
 * Handles AH history checking and pending AH listings.
 */
@Mixin(class_634.class) // ClientPlayNetworkHandler
public abstract class ChatMixin {

    // --- REGEX PATTERNS DEFINED ---
    @Unique private static final Pattern MONEY_AMOUNT_PATTERN = Pattern.compile("\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)"); // Handles $1,234.56 or $1234
    @Unique private static final Pattern FLEXIBLE_MONEY_AMOUNT_PATTERN = Pattern.compile("\\$([\\d, ]+(?:\\.\\d+)?)"); // Handles $1,234 or $6 375.48
    @Unique private static final Pattern PLOT_PRICE_PATTERN = Pattern.compile("\\(For (\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\$\\.");
    @Unique private static final Pattern QUANTITY_PATTERN = Pattern.compile("^(\\d+)(?:x|X)?\\s"); // Matches "16 sugar_cane" or "16x sugar_cane"
    @Unique private static final Pattern AH_LIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just put (?:x(\\d+)\\s)?(.*?)\\s+on sale for \\$([\\d, ]+(?:\\.\\d+)?)\\.$");
    @Unique private static final Pattern AH_DELIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just removed (?:x(\\d+)\\s)?(.*?)\\s+from the sales\\.$");
    @Unique private static final Pattern VOTE_SHOP_BUY_PATTERN = Pattern.compile("^Shop > You bought (.*?)\\s+for (\\d+)\\s+points?\\.$");
    @Unique private static final Pattern VOTE_BASE_REWARD_PATTERN = Pattern.compile(
            "^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> Thank you for voting! You gained (\\d+) vote point(?:s?).*?, \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*$"
    );
    @Unique private static final Pattern VOTE_SUPPORTER_BONUS_PATTERN = Pattern.compile("^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> You gained an additional.*?, and \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*? Supporter rank!$");
    @Unique private static final Pattern VOTE_MVP_BONUS_PATTERN = Pattern.compile("^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> You gained an additional.*?, and \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*? MVP rank!$");
    @Unique private static final Pattern GENERIC_RECEIVE_BALANCE_PATTERN = Pattern.compile("^You received \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\.\\s+Balance:.*$");
    @Unique private static final Pattern AH_PURCHASE_NO_PRICE_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just purchased (.*?)\\.$");
    @Unique private static final Pattern BALANCE_PATTERN = Pattern.compile("^Balance: \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)$");
    @Unique private static final Pattern HEAD_DB_BUY_PATTERN = Pattern.compile("^HeadDB> You bought (.*?) for (\\d+(?:\\.\\d+)?)\\s\\$$");
    // Pattern for AH buy notification (someone bought our listing)
    @Unique private static final Pattern AH_BUY_NOTIFICATION_PATTERN = Pattern.compile("^\\[Auctionhouse\\] (\\S+) just bought (?:x\\d+\\s)?(.*?)\\.$");

    @Unique private static final Pattern AH_HISTORY_SOLD_PATTERN = Pattern.compile(
            "^You has sold (?:x(\\d+)\\s)?(.*?)\\s+to the player (\\S+) for \\$([\\d,]+(?:\\.\\d+)?)\\s+\\(.*?\\)$" // Allow commas in price
    );
    // Lines to ignore during the history check:
    @Unique private static final Pattern AH_HISTORY_PURCHASED_PATTERN = Pattern.compile("^You have purchased .*$"); // Ignores the buy lines
    @Unique private static final Pattern AH_HISTORY_HEADER_PATTERN = Pattern.compile("^\\(AuctionHouse\\) Transactions Both of \\S+ \\(\\d+/\\d+\\)$"); // Ignores "(AuctionHouse) Transactions..."
    @Unique private static final Pattern AH_HISTORY_FOOTER_PATTERN = Pattern.compile("^\\(\\?\\) Do /ah transaction .*$"); // Ignores "(?) Do /ah transaction..."
    /**
     * The three ignore patterns are only consulted while an AH history check is awaited; any line
     * matching one is hidden without further parsing.
     */
    @Unique private static final Set<Pattern> AH_HISTORY_IGNORE_PATTERNS = Stream.of(
            AH_HISTORY_PURCHASED_PATTERN,
            AH_HISTORY_HEADER_PATTERN,
            AH_HISTORY_FOOTER_PATTERN
    ).collect(Collectors.toSet());

    // --- END REGEX PATTERNS ---

    // --- Recent Message Cache ---
    @Unique private static final int MESSAGE_CACHE_SIZE = 15; // Store last 15 unique messages
    /**
     * Identical raw text arriving within 600 ms of the last accepted copy is dropped, e.g. a
     * duplicate at t=1000 after t=500 is skipped, but one at t=1100 is processed.
     */
    @Unique private static final long MESSAGE_CACHE_EXPIRY_MS = 600; // Cooldown in ms for the *same* message content
    /**
     * Access-ordered LinkedHashMap wrapped in a synchronized map; compound get-then-put below
     * still takes an explicit lock on this map so the check and update happen atomically.
     */
    @Unique private static final Map<String, Long> recentMessageCache = Collections.synchronizedMap(
            new LinkedHashMap<>(MESSAGE_CACHE_SIZE + 1, 0.75f, true) { // accessOrder = true
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    // With capacity MESSAGE_CACHE_SIZE + 1 and this check, the map holds at most
                    // 15 entries; the 16th insert evicts the least recently accessed key.
                    return size() > MESSAGE_CACHE_SIZE; // Remove least recently used if cache exceeds size
                }
            }
    );
    // --- End Recent Message Cache ---


    @Unique
    private void processChatMessage(String rawMessageString, String packetType, CallbackInfo ci) {
        if (rawMessageString == null || rawMessageString.isBlank()) return; // Ignore empty messages

        String trimmedRaw = rawMessageString.trim(); // Consistent trimming
        long now = System.currentTimeMillis();

        // --- AH History Check Mode Handling ---
        if (MoneyTrackerClient.awaitingAhHistoryResponse) {
            boolean ignore = false;
            for (Pattern p : AH_HISTORY_IGNORE_PATTERNS) {
                if (p.matcher(trimmedRaw).matches()) {
                    ignore = true;
                    break;
                }
            }

            if (ignore) {
                System.out.println("[MoneyTracker][History] Hiding ignored line: " + trimmedRaw);
                ci.cancel();
                return; // Nothing more to do with this line
            }

            // Price group allows commas but not spaces, unlike the listing pattern, so "1 234" in
            // a history line will not match and the line is just hidden.
            Matcher historySaleMatcher = AH_HISTORY_SOLD_PATTERN.matcher(trimmedRaw);
            if (historySaleMatcher.matches() && !"CHAT_PACKET".equals(packetType)) {
                MoneyTrackerConfig config = MoneyTrackerConfig.get();
                MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
                boolean processedSale = false;

                if (serverData != null) {
                    try {
                        // Matcher groups: 1: Qty?, 2: Item, 3: Buyer, 4: Price
                        String itemName = historySaleMatcher.group(2).trim();
                        String buyerName = historySaleMatcher.group(3);
                        String priceStr = historySaleMatcher.group(4).replace(",", ""); // Remove commas
                        double historyPrice = Double.parseDouble(priceStr);

                        // Try to match with the latest PENDING listing
                        MoneyTrackerConfig.PendingListing matchedPending = null; // Declare before the iterator
                        String matchedPendingId = null;       // Declare ID holder

                        // Find the latest pending listing with the same item name (iterate backwards)
                        ListIterator<MoneyTrackerConfig.PendingListing> iter = serverData.pendingAhListings.listIterator(serverData.pendingAhListings.size());
                        while(iter.hasPrevious()) {
                            MoneyTrackerConfig.PendingListing p = iter.previous();
                            if (p.itemName.equals(itemName)) {
                                matchedPending = p; // Assign the found pending listing
                                matchedPendingId = p.uniqueId; // Store its ID
                                break; // Found the latest match
                            }
                        }

                        if (matchedPending != null) {
                            // --- PENDING Listing Found ---
                            System.out.println("[MoneyTracker][History] Found matching PENDING listing for history sale: " + matchedPending);

                            // The listing's quantity is used, not the optional quantity captured
                            // from the history line.
                            String sourceDest = "AH Sale: " + matchedPending.quantity + "x " + itemName + " to " + buyerName + " (Offline)";
                            MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, "Earned", historyPrice, sourceDest, "Sold via AH History: " + rawMessageString);

                            // Finalize Sell All batch before logging sale
                            if (MoneyTrackerClient.currentSellAllBatchAmount > 0) {
                                MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize);
                            }
                            // Log the Sale using addTransactionToList
                            MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, config.maxLogSize);
                            System.out.println("[MoneyTracker][History] Logged Offline AH Sale " + tx.type + ": " + String.format("%.2f", tx.amount) + " | Src/Dest: " + tx.sourceDest);

                            // Remove the matched pending listing
                            String finalMatchedId = matchedPendingId; // Effectively final variable for lambda
                            // Removal is by uniqueId, so only the listing found above is removed
                            // even if several share the item name.
                            serverData.pendingAhListings.removeIf(p -> p.uniqueId.equals(finalMatchedId));
                            System.out.println("[MoneyTracker][History] Removed pending listing ID: " + finalMatchedId);
                            processedSale = true;

                        } else {
                            // --- NO PENDING Listing Found ---
                            System.out.println("[MoneyTracker][History] Sale found for '" + itemName + "' but no matching PENDING listing tracked. Ignoring.");
                        }
                    } catch (Exception e) {
                        System.err.println("[MoneyTracker][History] Error processing history SOLD line: " + e.getMessage() + " | Line: " + trimmedRaw);
                        e.printStackTrace();
                    }
                } // End if serverData != null

                // The sold line is hidden whether or not it was logged, including when serverData
                // is null or parsing threw.
                ci.cancel(); // Hide the sale line
                return;

            } else {
                // Any other line during the check period is hidden as well
                System.out.println("[MoneyTracker][History] Hiding unprocessed line during check: " + trimmedRaw);
                ci.cancel();
                return;
            }
        } // End of AH History Check Mode Handling
        // --- END AH History Check Mode Handling ---

        // Player chat holds what other players type, never the server's money or balance messages.
        if ("CHAT_PACKET".equals(packetType)) return;


        // --- Balance Update Check (Handles high-priority updates) ---
        Matcher balanceMatcher = BALANCE_PATTERN.matcher(trimmedRaw);
        if (balanceMatcher.matches()) {
            String currentServerId = MoneyTrackerClient.getCurrentServerId();
            // A balance line with no server ID returns without cancelling, so it stays visible and
            // no flags are reset.
            if (currentServerId == null || currentServerId.isBlank()) return; // Not connected

            try {
                String balanceStr = balanceMatcher.group(1).replace(",", ""); // Remove commas before parsing
                double currentBalance = Double.parseDouble(balanceStr);
                MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
                if (serverData == null) { // Should not happen if connected
                    System.err.println("[MoneyTracker] CRITICAL Error: ServerData is null for detected server ID: " + currentServerId + ". Cannot process balance.");
                    MoneyTrackerClient.resetBalanceCheckState(); // Reset flags
                    return;
                }
                // Money logged from chat since the previous balance line moved that balance; each
                // balance line starts the count again.
                double loggedChange = MoneyTrackerClient.loggedChangeSinceBalanceCheck;
                MoneyTrackerClient.loggedChangeSinceBalanceCheck = 0;
                boolean hideMessage = false;

                // --- AH Purchase Balance Check Logic ---
                if (MoneyTrackerClient.awaitingSilentBalResponseForAH) {
                    hideMessage = true; // Always hide if expecting balance after /ah
                    if (MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
                        System.out.println("[MoneyTracker] Received balance response for AH price calculation.");
                        // Price is the drop in balance since the last known value, moved by the
                        // money logged since, e.g. 5,000.00 before, a 20.00 payment and 4,230.00
                        // now gives a price of 750.00; -1.0 marks an unknown balance.
                        double balanceBefore = serverData.lastKnownBalance; // Use the actual last known balance for this calc
                        if (balanceBefore != -1.0 && MoneyTrackerClient.itemNameAwaitingPrice != null) {
                            double price = balanceBefore + loggedChange - currentBalance;
                            // A zero or negative difference (unlogged income arrived in between, or
                            // no change) is logged as a 0.0 spend instead of a negative one.
                            if (price > 0) {
                                String sourceDest = "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice;
                                MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", price, sourceDest, "Purchased: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price calculated: " + String.format("%.2f)", price));
                                if (MoneyTrackerClient.currentSellAllBatchAmount > 0) MoneyTrackerClient.finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize);
                                MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
                                System.out.println("[MoneyTracker] Logged AH Purchase " + tx.type + ": " + String.format("%.2f", tx.amount) + " | Src/Dest: " + tx.sourceDest);
                                AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save after logging price
                            } else {
                                System.err.println("[MoneyTracker] Calculated AH price was not positive (" + price + "). Logging purchase with unknown price.");
                                MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", 0.0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed)", rawMessageString);
                                MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
                                AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save even if price failed
                            }
                        } else {
                            System.err.println("[MoneyTracker] Error: Missing last known balance (" + balanceBefore + ") or item name (" + MoneyTrackerClient.itemNameAwaitingPrice + ") during price calculation.");
                            if (MoneyTrackerClient.itemNameAwaitingPrice != null) { // Log purchase anyway if we know the item
                                MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", 0.0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed - No Bal/Item)", rawMessageString);
                                MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
                                AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save if logged
                            }
                        }
                        // Update last known balance AFTER calculation attempt
                        if (serverData.lastKnownBalance != currentBalance) {
                            serverData.lastKnownBalance = currentBalance;
                            System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (after AH calc attempt)");
                            AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save balance update
                        }
                        MoneyTrackerClient.resetAHState(); // Reset AH-specific flags
                    } else {
                        // awaitingSilentBalResponseForAH was true, but no AH price calculation is pending.
                        System.out.println("[MoneyTracker] Received balance response after /ah command.");
                        if(serverData.lastKnownBalance != currentBalance) {
                            serverData.lastKnownBalance = currentBalance;
                            System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (after /ah command)");
                            AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save balance update
                        } else {
                            System.out.println("[MoneyTracker] Balance unchanged after /ah command.");
                        }
                        // Only the silent-AH flag is cleared here, leaving other pending balance
                        // checks untouched.
                        MoneyTrackerClient.awaitingSilentBalResponseForAH = false; // Reset only this flag
                    }
                    ci.cancel(); // Hide the balance message regardless
                    return; // Processed AH-related balance check
                }
                // --- End AH Purchase Balance Check ---

                // --- Unfocused Balance Check ---
                else if (MoneyTrackerClient.awaitingUnfocusedBalResponse) {
                    hideMessage = true;
                    MoneyTrackerClient.awaitingUnfocusedBalResponse = false; // Reset flag
                }
                // --- Rejoin Check Logic ---
                else if (MoneyTrackerClient.awaitingBalResponse && "LOGIN".equals(MoneyTrackerClient.balanceCheckType)) {
                    hideMessage = true;
                    double previousBalance = serverData.lastKnownBalance; // Check against last known for this server
                    // The rejoin difference needs a stored earlier balance; the first login only
                    // records the value through the update below.
                    if (previousBalance != -1.0) {
                        double difference = currentBalance - previousBalance;
                        // Green for a gain, red for a loss, grey for no change; the colour code is
                        // embedded after a section sign in the message.
                        class_124 color = (difference > 0) ? class_124.field_1060 : (difference < 0) ? class_124.field_1061 : class_124.field_1080;
                        // Negative values already carry a minus from formatting, so only
                        // non-negative ones get an explicit plus.
                        String sign = (difference >= 0) ? "+" : "";
                        String diffString = String.format("%,.2f", difference);
                        String message = String.format("§e[MoneyTracker] Rejoin balance change on §b%s§e: §%c%s%s", currentServerId, color.method_36145(), sign, diffString);
                        class_310 mc = class_310.method_1551(); // Get MC instance for display
                        if (mc != null && mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(message), false); // Send formatted message
                        }
                        System.out.println("[MoneyTracker] Calculated rejoin change for " + currentServerId + ": " + sign + diffString);
                    } else {
                        System.out.println("[MoneyTracker] First LOGIN balance received for " + currentServerId + ".");
                        // Send confirmation message on first login as well
                        class_310 mc = class_310.method_1551(); // Get MC instance for display
                        if (mc != null && mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470("§e[MoneyTracker] Stored initial balance for §b" + currentServerId + "§e."), false);
                        }
                    }
                    MoneyTrackerClient.awaitingBalResponse = false; // Reset flag
                    MoneyTrackerClient.balanceCheckType = "NONE";
                } else {
                    hideMessage = false; // Not an expected/hidden balance check, show it normally
                }

                // Update last known balance if it changed (catches manual /bal, etc.)
                // Only do this if we are not awaiting the AH calculation balance check implicitly
                if (serverData.lastKnownBalance != currentBalance && !MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
                    serverData.lastKnownBalance = currentBalance;
                    System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (standard/periodic/login check)");
                    AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); // Save balance update
                }

                // Cancel event if it was a hidden balance check (not for AH calc, which cancels above)
                if (hideMessage) {
                    ci.cancel();
                }

            } catch (NumberFormatException e) {
                System.err.println("[MoneyTracker] Error parsing balance number from message: " + rawMessageString + " | Exception: " + e.getMessage());
                // On a parse failure the line is not cancelled, so it stays visible.
                MoneyTrackerClient.resetBalanceCheckState(); // Reset flags on error
            }
            // Every balance-shaped line stops here and never reaches transaction parsing or the
            // duplicate cache.
            return; // Stop processing this message here, as it was handled as a balance message
        }
        // --- End Balance Check ---


        // --- General Transaction Processing (for non-balance messages) ---

        // Ignore messages that came too soon after an identical one
        synchronized(recentMessageCache) {
            // The cache is keyed on the untrimmed string, so copies differing only in surrounding
            // whitespace are treated as distinct.
            Long lastProcessedTime = recentMessageCache.get(rawMessageString);
            if (lastProcessedTime != null && now - lastProcessedTime < MESSAGE_CACHE_EXPIRY_MS) {
                return;
            }
            // Timestamps are recorded before the connection check, so duplicates are suppressed
            // even when not connected.
            recentMessageCache.put(rawMessageString, now); // Update cache
        }
        // No need to remove old entries manually, LinkedHashMap handles via removeEldestEntry

        if (!MoneyTrackerClient.isConnectedToTrackedServer()) return; // Check connection state

        MoneyTrackerConfig config = MoneyTrackerConfig.get(); // Get config reference once
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData(); // Get data for logging context
        if (serverData == null) return; // Should be covered by connection check, but safe

        boolean amountFound = false;
        boolean transactionFound = false;
        boolean sellAllFoundThisMessage = false;
        boolean saveNeeded = false; // Initialize save needed flag

        // Extraction results (initialize per message)
        String transactionType = null;
        String sourceDest = "Unknown";
        double amount = 0.0;
        String typeIndicatorForExtract = null; // Still used by extraction logic

        // Pattern Matching Logic (ensure correct order if patterns overlap)
        Matcher ahPurchaseMatcher = AH_PURCHASE_NO_PRICE_PATTERN.matcher(trimmedRaw);
        Matcher baseVoteMatcher = VOTE_BASE_REWARD_PATTERN.matcher(trimmedRaw);
        Matcher supporterBonusMatcher = VOTE_SUPPORTER_BONUS_PATTERN.matcher(trimmedRaw);
        Matcher mvpBonusMatcher = VOTE_MVP_BONUS_PATTERN.matcher(trimmedRaw);
        Matcher ahListMatcher = AH_LIST_PATTERN.matcher(trimmedRaw);
        Matcher ahDelistMatcher = AH_DELIST_PATTERN.matcher(trimmedRaw);
        Matcher voteShopBuyMatcher = VOTE_SHOP_BUY_PATTERN.matcher(trimmedRaw);
        Matcher genericReceiveMatcher = GENERIC_RECEIVE_BALANCE_PATTERN.matcher(trimmedRaw);
        Matcher headDbBuyMatcher = HEAD_DB_BUY_PATTERN.matcher(trimmedRaw);
        Matcher ahBuyNotificationMatcher = AH_BUY_NOTIFICATION_PATTERN.matcher(trimmedRaw);

        // --- Check specific patterns first ---
        if (ahPurchaseMatcher.matches()) {
            System.out.println("[MoneyTracker] Detected AH purchase message.");
            // A price can only be derived from a balance drop, so with no known balance the
            // purchase is logged immediately at 0.0.
            if (serverData.lastKnownBalance != -1.0) {
                String item = ahPurchaseMatcher.group(1) != null ? ahPurchaseMatcher.group(1).trim() : "Unknown Item";
                MoneyTrackerClient.itemNameAwaitingPrice = item;
                // These flags make the next balance line compute the price, log the purchase and
                // be hidden; logging is deferred to that point.
                MoneyTrackerClient.awaitingAHBuyPriceCalculation = true;
                MoneyTrackerClient.awaitingSilentBalResponseForAH = true; // Also flag for hidden /bal
                System.out.println("[MoneyTracker] Stored item '" + item + "', triggering /bal for price calculation.");
                MoneyTrackerClient.sendBalCommand(class_310.method_1551(), "AH_PURCHASE_TRIGGER"); // Send hidden /bal
                transactionFound = true; // Mark transaction found
                typeIndicatorForExtract = "AHBuyPriceCalcPending"; // Set indicator meaning "don't log here"
            } else {
                System.err.println("[MoneyTracker] Last known balance unavailable. Logging AH purchase with unknown price.");
                transactionType = "Spent";
                // Extract Item Name even if price fails
                String item = ahPurchaseMatcher.group(1) != null ? ahPurchaseMatcher.group(1).trim() : "?";
                sourceDest = "AH Item: " + item + " (Price Unknown)";
                amount = 0.0; // Set amount to 0
                amountFound = true; // Set to true so it gets logged
                typeIndicatorForExtract = "AHBuyFail"; // Indicate failure type, but it's loggable
                transactionFound = true; // Mark transaction found
                // DO NOT save immediately here, let the end-of-method logic handle it
            }
        } else if (ahBuyNotificationMatcher.matches()) { // Check for AH SALE notification
            System.out.println("[MoneyTracker] Detected AH Sale Notification: " + trimmedRaw);
            transactionType = "Earned";
            typeIndicatorForExtract = "AHSaleOnline"; // Indicator for online sale
            // Note: We don't know the price yet, set amount later.

            transactionFound = true; // Mark transaction found

            // Try to match with PENDING listing
            boolean removedPending = false; // Initialize here
            try {
                String buyerName = ahBuyNotificationMatcher.group(1);
                String itemName = ahBuyNotificationMatcher.group(2).trim();

                MoneyTrackerConfig.PendingListing matchedPending = null; // Declare before the iterator
                String matchedPendingId = null;       // Declare ID holder

                // Find the latest pending listing with the same item name (iterate backwards)
                ListIterator<MoneyTrackerConfig.PendingListing> iter = serverData.pendingAhListings.listIterator(serverData.pendingAhListings.size());
                while(iter.hasPrevious()) {
                    MoneyTrackerConfig.PendingListing p = iter.previous();
                    if (p.itemName.equals(itemName)) {
                        matchedPending = p; // Assign the found pending listing
                        matchedPendingId = p.uniqueId; // Store its ID
                        break; // Found the latest match
                    }
                }

                if (matchedPending != null) {
                    System.out.println("[MoneyTracker][Online Sale] Found matching pending listing: " + matchedPending);
                    // The logged earning is the listed price times 0.9091, e.g. a 1,100.00 listing
                    // records 1,000.01.
                    amount = matchedPending.listedPrice * 0.9091; // Listed price scaled by a fixed factor
                    amountFound = true; // Amount is found
                    sourceDest = "AH Sale: " + matchedPending.quantity + "x " + itemName + " to " + buyerName + " (Online)";

                    // Remove the matched pending listing
                    String finalMatchedId = matchedPendingId; // Effectively final variable for lambda
                    removedPending = serverData.pendingAhListings.removeIf(p -> p.uniqueId.equals(finalMatchedId));
                    if(removedPending) {
                        System.out.println("[MoneyTracker][Online Sale] Removed pending listing ID: " + finalMatchedId);
                    } else {
                        System.err.println("[MoneyTracker][Online Sale] FAILED to remove pending listing ID: " + finalMatchedId + " (already removed?)");
                    }

                } else {
                    // Without a pending listing the sale is still logged at 0.0 so the event is
                    // not lost.
                    System.out.println("[MoneyTracker][Online Sale] Item '" + itemName + "' bought by " + buyerName + ", but no matching pending listing was tracked. Logging with $0.");
                    amount = 0.0; // Log with 0 amount as we don't know the price
                    amountFound = true; // Mark as found so it gets logged
                    sourceDest = "AH Sale: " + itemName + " to " + buyerName + " (Online - Price Unknown)";
                    // No pending listing to remove
                }
            } catch (Exception e) {
                System.err.println("[MoneyTracker][Online Sale] Error processing AH sale notification: "+ e.getMessage());
                // Drop the transaction if parsing fails so it's not logged incorrectly
                transactionFound = false;
            }
            // Only save if we actually removed a pending item
            if (removedPending) {
                saveNeeded = true;
            }
        }
        else if (ahListMatcher.matches()) {
            transactionType = "Listed"; // Log the listing event
            typeIndicatorForExtract = "AHList"; // Mark as AH List
            transactionFound = true;
            String quantityStr = null;
            String itemName = "?";
            int quantity = 1; // Default quantity

            // Parse quantity, item and listed price
            try {
                quantityStr = ahListMatcher.group(1); // Optional quantity "x16"
                itemName = ahListMatcher.group(2) != null ? ahListMatcher.group(2).trim() : "?";
                // Spaces and commas are both stripped because the pattern allows either as
                // separators, e.g. "6 375.48" parses as 6375.48.
                String amountStr = ahListMatcher.group(3).replace(",", "").replace(" ", ""); // Amount
                amount = Double.parseDouble(amountStr);
                amountFound = true; // Still mark amount as found for the log event itself

                if (quantityStr != null) {
                    try { quantity = Integer.parseInt(quantityStr); } catch (NumberFormatException ignore) { quantity = 1; }
                }

                // --- Create and Store Pending Listing ---
                String uniqueId = String.format("%d_%s_%.2f_%d", now, itemName, amount, quantity); // Basic unique ID
                MoneyTrackerConfig.PendingListing pending = new MoneyTrackerConfig.PendingListing(uniqueId, itemName, amount, now, quantity);
                serverData.pendingAhListings.add(pending); // Add to list of pending listings
                System.out.println("[MoneyTracker] Stored pending AH listing: " + pending);
                sourceDest = "AH List: " + quantity + "x " + itemName; // Update source/dest for the listing log
                saveNeeded = true; // Need to save the new pending listing

            } catch (Exception e) {
                System.err.println("[MoneyTracker] Failed to parse AH list details or store pending: " + e.getMessage());
                sourceDest = "AH List: Error";
                amount = 0.0; // Log listing as 0 if parse failed
                amountFound = true; // Still log the listing event with 0
                // Do not store pending if parsing failed
            }
            // The actual transaction logged below will record the "Listed" type with the listed amount.

        } else if (ahDelistMatcher.matches()) {
            transactionType = "Delisted";
            typeIndicatorForExtract = "AHDelist";
            transactionFound = true;
            amount = 0.0; // Delisting itself has no monetary value
            amountFound = true; // Set true so the 0.0 amount gets logged

            boolean removedPending = false; // Track if a pending item was removed
            try {
                String quantityStr = ahDelistMatcher.group(1);
                String itemName = ahDelistMatcher.group(2) != null ? ahDelistMatcher.group(2).trim() : "?";
                sourceDest = "AH Delist: " + (quantityStr != null ? quantityStr + "x " : "") + itemName;

                // --- Remove the latest MATCHING pending listing ---
                MoneyTrackerConfig.PendingListing removedPendingObj = null; // Store reference to log
                String removedPendingId = null;

                // Iterate backwards to find the latest match efficiently
                ListIterator<MoneyTrackerConfig.PendingListing> iter = serverData.pendingAhListings.listIterator(serverData.pendingAhListings.size());
                while (iter.hasPrevious()) {
                    MoneyTrackerConfig.PendingListing p = iter.previous();
                    if (p.itemName.equals(itemName)) {
                        removedPendingObj = p;
                        removedPendingId = p.uniqueId; // Get ID before removing
                        // The iterator removes in place, unlike the sale branches which remove by
                        // ID afterwards.
                        iter.remove(); // Remove the found listing
                        removedPending = true; // Signal that removal occurred
                        break; // Found the most recent match, stop searching
                    }
                }

                // Log if removal was successful (or not)
                if (removedPendingObj != null) {
                    System.out.println("[MoneyTracker] Removed pending listing due to delist message: " + removedPendingObj);
                } else {
                    System.out.println("[MoneyTracker] Delisted item '" + itemName + "', but no matching pending listing was found.");
                }

            } catch (Exception e) {
                System.err.println("[MoneyTracker] Error processing AH delist: " + e.getMessage());
                sourceDest = "AH Delist: Error";
            }

            if (removedPending) {
                saveNeeded = true; // Save the modified pending list
            }
        } else if (headDbBuyMatcher.matches()) {
            transactionType = "Spent";
            typeIndicatorForExtract = "HeadDBBuy";
            transactionFound = true;
            try {
                String item = headDbBuyMatcher.group(1).trim(); // Group 1 is ITEM
                amount = Double.parseDouble(headDbBuyMatcher.group(2)); // Group 2 is AMOUNT

                sourceDest = "HeadDB: " + item;
                amountFound = true;
                System.out.println("[MoneyTracker] Matched HeadDB Buy: Item='" + item + "', Amount=" + amount); // Debug
            } catch (Exception e) {
                System.err.println("[MoneyTracker] Failed HeadDB amount/item parse/access: " + e.getMessage() + " from message: " + trimmedRaw);
                e.printStackTrace(); // Add stack trace for more details if needed
                transactionFound = false;
            }
        }
        else if (baseVoteMatcher.matches()) {
            // Base vote rewards are logged right here as 1 vote point and a fixed 1000.0 earning;
            // the captured point and money groups are not read.
            MoneyTrackerConfig.Transaction vTx = new MoneyTrackerConfig.Transaction(now, "VotePointEarn", 1.0, "Vote Reward", rawMessageString);
            MoneyTrackerClient.addTransactionToList(serverData.allTransactions, vTx, config.maxLogSize);
            System.out.println("[MoneyTracker] Logged " + vTx.type + ": " + String.format("%.0f VP", vTx.amount) + " | Src/Dest: " + vTx.sourceDest);
            MoneyTrackerConfig.Transaction mTx = new MoneyTrackerConfig.Transaction(now, "Earned", 1000.0, "Vote Reward (Standard)", rawMessageString);
            MoneyTrackerClient.addTransactionToList(serverData.allTransactions, mTx, config.maxLogSize);
            MoneyTrackerClient.loggedChangeSinceBalanceCheck += mTx.amount;
            System.out.println("[MoneyTracker] Logged " + mTx.type + ": " + String.format("%.2f", mTx.amount) + " | Src/Dest: " + mTx.sourceDest);
            typeIndicatorForExtract = "VoteBase";
            // No transactionType set as it's handled here
            saveNeeded = true; // Mark for saving config
        }
        else if (supporterBonusMatcher.matches()) {
            transactionType = "Earned";
            sourceDest = "Vote Reward (Supporter)";
            // Bonus amounts are fixed values; the amount captured by the pattern is not used.
            amount = 1000.0;
            amountFound = true;
            transactionFound = true;
            typeIndicatorForExtract = "VoteSupporter";
        }
        else if (mvpBonusMatcher.matches()) {
            transactionType = "Earned";
            sourceDest = "Vote Reward (MVP)";
            amount = 3000.0;
            amountFound = true;
            transactionFound = true;
            typeIndicatorForExtract = "VoteMVP";
        }
        else if (voteShopBuyMatcher.matches()) {
            // Amounts are points, not money; the log later formats them as VP.
            transactionType = "VoteShopBuy";
            try {
                // Attempt to parse points, but don't fail if it's weird
                amount = Double.parseDouble(voteShopBuyMatcher.group(2));
                amountFound = true; // Still considered "found" for logging points
            } catch (NumberFormatException e) {
                amountFound = false; // Set to false if parsing fails
            }
            // Extract item name
            String item = (voteShopBuyMatcher.group(1) != null) ? voteShopBuyMatcher.group(1).trim() : "?";
            sourceDest = "Vote Shop: " + item;
            typeIndicatorForExtract = "VoteShopBuy";
            transactionFound = true; // Mark as found
        }
        // --- Player shop, pay, server shop and plot rent messages ---
        else if (trimmedRaw.contains("[Shop] You sold ") && trimmedRaw.contains(" to ") && trimmedRaw.contains(" for $")) { transactionType = "Earned"; typeIndicatorForExtract = "PShopSale"; transactionFound = true; }
        else if (trimmedRaw.contains("[Shop] You bought ") && trimmedRaw.contains(" from ") && trimmedRaw.contains(" for $")) { transactionType = "Spent"; typeIndicatorForExtract = "PShopBuy"; transactionFound = true; }
        else if (trimmedRaw.contains("You got $") && trimmedRaw.contains(" from ")) { transactionType = "Earned"; typeIndicatorForExtract = "PayReceive"; transactionFound = true; }
        else if (trimmedRaw.contains("You have sent $") && trimmedRaw.contains(" to ")) { transactionType = "Spent"; typeIndicatorForExtract = "PaySend"; transactionFound = true; }
        else if (trimmedRaw.contains("Shop > You bought ") && trimmedRaw.contains(" for $")) { transactionType = "Spent"; typeIndicatorForExtract = "ServerShopBuy"; transactionFound = true; }
        else if (trimmedRaw.contains("[ARM] Region extended")) { transactionType = "Spent"; typeIndicatorForExtract = "PlotRent"; sourceDest = "Shop Plot Rent/Extend"; transactionFound = true; }
        // --- Check for SELL messages -> set SellAll type or handle Sell Hand ---
        else if (trimmedRaw.contains("Shop > You sold") && trimmedRaw.contains(" for a total of $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellAll"; sellAllFoundThisMessage = true; sourceDest = "Sell All"; transactionFound = true; }
        else if (trimmedRaw.contains("Shop > You sold") && trimmedRaw.contains(" x ") && trimmedRaw.contains(" for $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellHand"; sellAllFoundThisMessage = true; transactionFound = true; }
        else if (trimmedRaw.contains("SellChests »") && trimmedRaw.contains(" made $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellChest"; sellAllFoundThisMessage = true; sourceDest = "Sell Chest Plugin"; transactionFound = true; }
        // --- Check generic receive last ---
        else if (genericReceiveMatcher.matches()) {
            transactionType = "Earned";
            try {
                amount = Double.parseDouble(genericReceiveMatcher.group(1).replace(",", ""));
                amountFound = true;
            } catch (NumberFormatException e) { amountFound = false; }
            sourceDest = "Unknown/System";
            typeIndicatorForExtract = "GenericReceiveBalance"; // Treat like a money message type check
            transactionFound = true;
        }

        // --- Extract Amount or Details (if transaction found) ---
        // Skip extraction for types where all details are known or handled differently
        if (transactionFound && !amountFound && typeIndicatorForExtract != null && !List.of("AHDelist", "VoteBase", "VotePointEarn", "VoteShopBuy", "VoteSupporter", "VoteMVP", "AHList", "GenericReceiveBalance", "AHBuyPriceCalcPending", "AHBuyFail", "HeadDBBuy", "AHSaleOnline").contains(typeIndicatorForExtract)) {
            Matcher amountMatcher = null;
            if ("PlotRent".equals(typeIndicatorForExtract)) {
                // Plot rent amounts appear as "(For 1,234$." with the dollar sign after the
                // number, hence a separate pattern.
                amountMatcher = PLOT_PRICE_PATTERN.matcher(rawMessageString); // Use raw string here
                if (amountMatcher.find()) { try { amount = Double.parseDouble(amountMatcher.group(1).replace(",", "")); amountFound = true; } catch (Exception ignore) {} }
            } else if ("SellAll".equals(typeIndicatorForExtract) || "SellHand".equals(typeIndicatorForExtract) || "SellChest".equals(typeIndicatorForExtract)) {
                // Sell messages may use spaces as thousand separators, which the standard money
                // pattern would cut short.
                amountMatcher = FLEXIBLE_MONEY_AMOUNT_PATTERN.matcher(rawMessageString); // Use raw string here
                if (amountMatcher.find()) { try { String amountStr = amountMatcher.group(1).replace(",", "").replace(" ", ""); amount = Double.parseDouble(amountStr); amountFound = true; } catch (Exception e) {System.err.println("[MoneyTracker] Failed Sell amount parse: " + e.getMessage() + " for type " + typeIndicatorForExtract + " from group: " + (amountMatcher.groupCount() >= 1 ? amountMatcher.group(1) : "N/A"));} }
            } else { // Default for PShop Buy/Sell, Pay, Server Shop, etc.
                amountMatcher = MONEY_AMOUNT_PATTERN.matcher(rawMessageString); // Use raw string here
                if (amountMatcher.find()) { try { amount = Double.parseDouble(amountMatcher.group(1).replace(",", "")); amountFound = true; } catch (Exception e) { System.err.println("[MoneyTracker] Failed standard amount parse: " + e.getMessage() + " for type " + typeIndicatorForExtract + " from group: " + (amountMatcher.groupCount() >= 1 ? amountMatcher.group(1) : "N/A"));} }
            }
        }

        // --- Determine Source/Destination (if transaction found) ---
        // Use sourceDest already set (Vote, AHList, PlotRent, SellAll, GenericReceiveBalance)
        if (transactionFound && sourceDest.equals("Unknown") && typeIndicatorForExtract != null && !List.of("VoteBase", "VoteSupporter", "VoteMVP", "SellAll", "SellChest", "AHList", "AHDelist", "VoteShopBuy", "PlotRent", "GenericReceiveBalance", "AHBuyPriceCalcPending", "AHBuyFail", "HeadDBBuy", "AHSaleOnline").contains(typeIndicatorForExtract)) {
            sourceDest = extractSourceDestSimple(rawMessageString, typeIndicatorForExtract);
        }
        // --- End Source/Dest Extraction ---

        // --- Add transaction log (if transaction found) ---
        // Skip logging if type indicates AH price calculation pending
        boolean shouldLogHere = transactionFound && typeIndicatorForExtract != null && !List.of("VoteBase", "VotePointEarn", "AHBuyPriceCalcPending").contains(typeIndicatorForExtract);

        if (shouldLogHere) {
            // Allow AHDelist/AHList/AHBuyFail logs, and AHSaleOnline with 0 amount
            boolean loggableAmount = amountFound || typeIndicatorForExtract.equals("AHDelist") || typeIndicatorForExtract.equals("AHList") || typeIndicatorForExtract.equals("AHBuyFail") || (typeIndicatorForExtract.equals("AHSaleOnline") && amount == 0.0); // Allow 0 amount if pending wasn't found

            if (loggableAmount) {
                // A non-sell transaction closes any open Sell All batch first, keeping log order
                // chronological; consecutive sell messages accumulate instead.
                if (MoneyTrackerClient.currentSellAllBatchAmount > 0 && !sellAllFoundThisMessage) { MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize); }
                if (sellAllFoundThisMessage) {
                    if(amountFound) { // Only batch if amount was parsed
                        MoneyTrackerClient.currentSellAllBatchAmount += amount;
                        MoneyTrackerClient.loggedChangeSinceBalanceCheck += amount;
                        MoneyTrackerClient.currentSellAllBatchDescriptions.add(sourceDest + " (" + String.format("%.2f", amount) + ")");
                        MoneyTrackerClient.isCurrentBatchMixedOrSellHand = MoneyTrackerClient.isCurrentBatchMixedOrSellHand || "SellHand".equals(typeIndicatorForExtract);
                        MoneyTrackerClient.lastSellAllTime = now;
                    } else {
                        // Sell amount parsing failed; nothing is logged
                        System.err.println("[MoneyTracker] Sell message detected but amount parse failed: " + rawMessageString);
                    }
                } else {
                    // Log individually
                    MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, transactionType, amount, sourceDest, rawMessageString);
                    MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, config.maxLogSize);
                    if ("Earned".equals(tx.type) || "Spent".equals(tx.type)) MoneyTrackerClient.loggedChangeSinceBalanceCheck += "Spent".equals(tx.type) ? -tx.amount : tx.amount;
                    String logAmountString;
                    // Consistent log messages based on type
                    boolean ahListParseFailed = "AHList".equals(typeIndicatorForExtract) && amount == 0.0 && !rawMessageString.contains(" $0.");
                    boolean ahSaleOnlineUnknown = "AHSaleOnline".equals(typeIndicatorForExtract) && amount == 0.0;

                    if (ahListParseFailed) {
                        logAmountString = "N/A (List Parse Failed)";
                    } else if (ahSaleOnlineUnknown) {
                        logAmountString = "N/A (Online Sale Pending Not Found)";
                    } else if ("VoteShopBuy".equals(transactionType)) {
                        logAmountString = String.format("%.0f VP", tx.amount);
                    } else if ("Delisted".equals(transactionType)) {
                        logAmountString = "0"; // Explicitly show 0 for delisting
                    } else {
                        logAmountString = String.format("%.2f", tx.amount);
                    }
                    System.out.println("[MoneyTracker] Logged " + tx.type + ": " + logAmountString + " | Src/Dest: " + sourceDest);
                    saveNeeded = true; // Mark for save
                }
            } else {
                // Log a warning if a transaction type was found but amount was missing
                System.err.println("[MoneyTracker] Transaction detected (" + typeIndicatorForExtract + ") but amount was not found/loggable. Skipping log for: " + rawMessageString);
            }
            // Note: If typeIndicatorForExtract was "AHBuyPriceCalcPending", we skip logging here, it's done in the balance check.
        }
        // --- Save config if needed ---
        if (saveNeeded && !MoneyTrackerClient.awaitingAhHistoryResponse && !MoneyTrackerClient.awaitingAHBuyPriceCalculation) { // Don't save during history check or price calc start
            AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
        }
    }

    /**
     * Simple extraction helper for source/destination details.
     */
    @Unique private String extractSourceDestSimple(String rawMessage, String typeIndicator) {
        try {
            // PayReceive takes the name between " from " and ". Balance:", e.g. "You got $50 from
            // Alex. Balance: ..." gives "Player: Alex"; the i >= 6 check catches a missing " from
            // ".
            if (typeIndicator.equals("PayReceive")) { int i = rawMessage.indexOf(" from ") + 6; int e = rawMessage.indexOf(". Balance:"); if(e == -1) e = rawMessage.length(); return (i < e && i >= 6) ? "Player: " + rawMessage.substring(i, e).trim() : "Unknown"; }
            else if (typeIndicator.equals("PaySend")) { int i = rawMessage.indexOf(" to ") + 4; return (i >= 4) ? "Player: " + rawMessage.substring(i).trim().replace(".","") : "Unknown"; }
            else if (typeIndicator.equals("PShopSale")) { int itemStart=rawMessage.indexOf(" sold ")+6; int toIndex=rawMessage.indexOf(" to "); int forIndex=rawMessage.indexOf(" for $"); if(itemStart<toIndex&&toIndex<forIndex){ String itemPart=rawMessage.substring(itemStart,toIndex).trim(); String player=rawMessage.substring(toIndex+4,forIndex).trim(); Matcher quantityMatcher=QUANTITY_PATTERN.matcher(itemPart); String quantityPrefix=""; if(quantityMatcher.find()){ quantityPrefix="Qty: "+quantityMatcher.group(1)+" "; itemPart=itemPart.substring(quantityMatcher.end()).trim();} return "PShop Sale: "+quantityPrefix+itemPart+" to "+player;} else return "Player Shop Sale";}
            else if (typeIndicator.equals("PShopBuy")) { int itemStart=rawMessage.indexOf(" bought ")+8; int fromIndex=rawMessage.indexOf(" from "); int forIndex=rawMessage.indexOf(" for $"); if(itemStart<fromIndex&&fromIndex<forIndex){String itemPart=rawMessage.substring(itemStart,fromIndex).trim(); String player=rawMessage.substring(fromIndex+6,forIndex).trim(); Matcher quantityMatcher=QUANTITY_PATTERN.matcher(itemPart); String quantityPrefix=""; if(quantityMatcher.find()){quantityPrefix="Qty: "+quantityMatcher.group(1)+" "; itemPart=itemPart.substring(quantityMatcher.end()).trim();} return "PShop Buy: "+quantityPrefix+itemPart+" from "+player;} else return "Player Shop Purchase";}
            else if (typeIndicator.equals("ServerShopBuy")) { int i=rawMessage.indexOf(" bought ")+8; int e=rawMessage.indexOf(" for $"); return (i<e&&i>=8)?"Server Shop: "+rawMessage.substring(i,e).trim() : "Server Shop Purchase";}
            // Specific SellHand extraction
            else if (typeIndicator.equals("SellHand")) { if (rawMessage.contains(" x ")) { int i=rawMessage.indexOf(" x ")+3; int e=rawMessage.indexOf(" for $"); if(i<e && i>=3) { String prefix=rawMessage.substring(rawMessage.indexOf(" sold ")+6, rawMessage.indexOf(" x ")); Matcher quantityMatcher=Pattern.compile("^(\\d+)").matcher(prefix); String qty= quantityMatcher.find()?quantityMatcher.group(1)+"x ":""; return "Sell Hand: "+qty+rawMessage.substring(i,e).trim();}} return "Sell Hand"; }
            // Fallback for AHBuyFail type
            else if (typeIndicator.equals("AHBuyFail")) { return "AH Item: " + rawMessage.substring(rawMessage.indexOf(" purchased ")+11).replace(".","").trim(); }
            // HeadDB is handled in main logic

        }
        catch (Exception e) { System.err.println("[MoneyTracker] Error extracting source/dest: " + e.getMessage()); }
        // Types without a branch, and any exception, fall back to "Unknown".
        return "Unknown"; // Default fallback
    }


    // --- Injection Points ---
    @Inject(method = "onGameMessage(Lnet/minecraft/network/packet/s2c/play/GameMessageS2CPacket;)V", at = @At("HEAD"), cancellable = true)
    private void moneytracker_onGameMessage(class_7439 packet, CallbackInfo ci) {
        class_2561 messageText = packet.comp_763(); // Get component
        String contentStr = messageText != null ? messageText.getString() : null; // Extract string and clean

        // Extract actual content if prefixed, adjust as needed based on server behavior
        if (contentStr != null && contentStr.startsWith("[System] [CHAT] ")) {
            contentStr = contentStr.substring("[System] [CHAT] ".length());
        } else if (contentStr != null && contentStr.startsWith("[System] ")) {
            contentStr = contentStr.substring("[System] ".length());
        }
        processChatMessage(contentStr, "GAME_PACKET", ci);
    }

    // ChatMessageS2CPacket handling
    @Inject(method = "onChatMessage", at = @At("HEAD"), cancellable = true)
    private void moneytracker_onChatMessage(class_7438 packet, CallbackInfo ci) {
        class_2561 messageText = packet.comp_1103(); // Get component (might be null for signed chat?)
        // When the unsigned content is null, the plain body text is used so signed chat is still
        // matched.
        if(messageText == null && packet.comp_1102() != null) {
            // Fall back to body content if the unsigned content is null and body is present
            String bodyContentString = packet.comp_1102().comp_1090(); // Get body content string
            if(bodyContentString != null && !bodyContentString.isEmpty()) {
                messageText = class_2561.method_43470(bodyContentString);
            }
        }
        String contentStr = messageText != null ? messageText.getString() : null;
        processChatMessage(contentStr, "CHAT_PACKET", ci);
    }
}
