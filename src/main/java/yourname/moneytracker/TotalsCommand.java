/*
 * Answers /mt totals. Earned money is the sum of the "Earned" entries plus every sell batch
 * amount, and spent money is the sum of the "Spent" entries; net is earned minus spent. The two
 * vote point types are summed on a line of their own, and any other type, such as Listed, counts
 * nowhere. The sum helper does the filtering by type for each figure.
 */
package yourname.moneytracker;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Client-side /mt totals command: money earned, spent and the net of the two on the current
 * server, and the vote points earned and spent, which never count as money.
 */
public class TotalsCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("totals").executes(context -> runTotals(context.getSource()))));
    }

    private static int runTotals(FabricClientCommandSource source) {
        MoneyTrackerConfig.ServerData serverData = SearchCommand.getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();
        // Only the two entry lists are checked, so a server with pending listings or a saved
        // balance alone still gets this message.
        if (serverData.allTransactions.isEmpty() && serverData.sellAllTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e.").method_27692(class_124.field_1054));
            return 1;
        }

        // Every sell batch is income, whatever its kind.
        double earned = sum(serverData.allTransactions, "Earned") + serverData.sellAllTransactions.stream().mapToDouble(tx -> tx.amount).sum();
        double spent = sum(serverData.allTransactions, "Spent");
        // For example, earnings of 100 and 50 with batches of 200 and 10 give 360; spending of 30
        // and 300 gives 330; so net is 30.
        double net = earned - spent;
        source.sendFeedback(SearchCommand.header("Totals", serverId).method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));
        source.sendFeedback(class_2561.method_43470(String.format("§7Earned: §a+%.2f$", earned)));
        source.sendFeedback(class_2561.method_43470(String.format("§7Spent: §c-%.2f$", spent)));
        // A net of zero or more gets a "+" prefix. A negative net gets no prefix, because %.2f
        // prints the minus itself, so -20 shows as "-20.00$".
        source.sendFeedback(class_2561.method_43470(String.format("§7Net: %s%.2f$", net >= 0 ? "§a+" : "§c", net)));
        // %.0f rounds point totals to whole numbers, so 1 point earned prints "+1 VP".
        source.sendFeedback(class_2561.method_43470(String.format("§7Vote points: §d+%.0f VP§7 earned, §9-%.0f VP§7 spent",
                sum(serverData.allTransactions, "VotePointEarn"), sum(serverData.allTransactions, "VoteShopBuy"))));
        return 1;
    }

    /**
     * Calling equals on the wanted type means an entry with a null type is skipped and does not
     * throw; an empty list sums to 0.0.
     */
    private static double sum(List<MoneyTrackerConfig.Transaction> transactions, String type) {
        return transactions.stream().filter(tx -> type.equals(tx.type)).mapToDouble(tx -> tx.amount).sum();
    }
}
