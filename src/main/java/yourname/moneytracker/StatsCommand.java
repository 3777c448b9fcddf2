/*
 * Answers /mt stats for the server the client is on. It first gets that server's saved data from
 * SearchCommand.getServerDataOrSendError, which sends its own message when there is none. It then
 * sends one line per entry type with its count, then the sell batch count, the pending auction
 * listings with their summed price, and the last balance.
 */
package yourname.moneytracker;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Client-side /mt stats command: how many entries of each type the current server has recorded,
 * its pending AH listings and its last known balance.
 */
public class StatsCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("stats").executes(context -> runStats(context.getSource()))));
    }

    private static int runStats(FabricClientCommandSource source) {
        // A null result means the player has already been told why, so the command ends with 0 and
        // not 1.
        MoneyTrackerConfig.ServerData serverData = SearchCommand.getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();
        // The short message needs all four to be empty or unset; a server that has only a saved
        // balance, such as 5000 with no entries, still gets the full block.
        if (serverData.allTransactions.isEmpty() && serverData.sellAllTransactions.isEmpty()
                && serverData.pendingAhListings.isEmpty() && serverData.lastKnownBalance == -1.0) {
            source.sendFeedback(class_2561.method_43470("§eNothing recorded for §b" + serverId + "§e yet.").method_27692(class_124.field_1054));
            return 1;
        }

        source.sendFeedback(SearchCommand.header("Stats", serverId).method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));
        // Sell batches live in their own list, so they are counted on the next line and are never
        // one of these types. The TreeMap keeps the types in alphabetical order, for example
        // Earned, Listed, Spent, VotePointEarn, VoteShopBuy.
        Map<String, Long> countsByType = serverData.allTransactions.stream().collect(Collectors.groupingBy(tx -> tx.type, TreeMap::new, Collectors.counting()));
        countsByType.forEach((type, count) -> source.sendFeedback(class_2561.method_43470("§7" + type + ": §f" + count)));
        source.sendFeedback(class_2561.method_43470("§7Sell batches: §f" + serverData.sellAllTransactions.size()));
        // Adds the listed prices and gives 0 when there are no listings; one listing at 1100
        // prints "1 (1100.00$ listed)".
        double listedTotal = serverData.pendingAhListings.stream().mapToDouble(listing -> listing.listedPrice).sum();
        source.sendFeedback(class_2561.method_43470(String.format("§7Pending AH listings: §f%d§7 (§b%.2f$§7 listed)", serverData.pendingAhListings.size(), listedTotal)));
        // -1.0 marks a server whose balance was never seen.
        String balance = serverData.lastKnownBalance == -1.0 ? "unknown" : String.format("%.2f$", serverData.lastKnownBalance);
        source.sendFeedback(class_2561.method_43470("§7Last known balance: §f" + balance));
        return 1;
    }
}
