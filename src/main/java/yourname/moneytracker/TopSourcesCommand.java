/*
 * Answers /mt topsources. Income is every "Earned" entry plus every sell batch, and spending is
 * every "Spent" entry; listings and vote point types go in neither list. Each list goes to
 * sendTop, which groups entries by sourceDest, ranks the groups by their summed amount and prints
 * at most TOP_COUNT of them under a title, with a fixed sign in front.
 */
package yourname.moneytracker;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Client-side /mt topsources command: the five largest income sources (earnings and sell batches)
 * and the five largest spending destinations on the current server, by summed amount.
 */
public class TopSourcesCommand {

    /**
     * Caps the number of ranked lines in each section, not the number of entries summed into a
     * line.
     */
    private static final int TOP_COUNT = 5;

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("topsources").executes(context -> runTopSources(context.getSource()))));
    }

    private static int runTopSources(FabricClientCommandSource source) {
        MoneyTrackerConfig.ServerData serverData = SearchCommand.getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();
        // Earned entries come before sell batches here, which only decides the order of groups
        // whose totals tie.
        List<MoneyTrackerConfig.Transaction> income = Stream.concat(
                serverData.allTransactions.stream().filter(tx -> "Earned".equals(tx.type)), serverData.sellAllTransactions.stream()).toList();
        List<MoneyTrackerConfig.Transaction> spending = serverData.allTransactions.stream().filter(tx -> "Spent".equals(tx.type)).toList();
        // The short message needs both lists to be empty; if only one is empty, its section still
        // prints, with "none".
        if (income.isEmpty() && spending.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo income or spending recorded for §b" + serverId + "§e.").method_27692(class_124.field_1054));
            return 1;
        }

        source.sendFeedback(SearchCommand.header("Top Sources", serverId).method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));
        sendTop(source, "Income:", income, "§a+");
        sendTop(source, "Spending:", spending, "§c-");
        return 1;
    }

    /**
     * Groups the transactions by sourceDest and sends the largest groups by summed amount, each
     * with its total and its number of entries.
     */
    private static void sendTop(FabricClientCommandSource source, String title, List<MoneyTrackerConfig.Transaction> transactions, String sign) {
        source.sendFeedback(class_2561.method_43470(title).method_27692(class_124.field_1054));
        Map<String, List<MoneyTrackerConfig.Transaction>> groups = transactions.stream()
                .collect(Collectors.groupingBy(tx -> String.valueOf(tx.sourceDest), LinkedHashMap::new, Collectors.toList()));
        Comparator<List<MoneyTrackerConfig.Transaction>> bySum = Comparator.comparingDouble(group -> group.stream().mapToDouble(tx -> tx.amount).sum());
        List<Map.Entry<String, List<MoneyTrackerConfig.Transaction>>> top = groups.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(bySum.reversed())).limit(TOP_COUNT).toList();
        if (top.isEmpty()) source.sendFeedback(class_2561.method_43470("§7  none"));
        for (int i = 0; i < top.size(); i++) {
            List<MoneyTrackerConfig.Transaction> group = top.get(i).getValue();
            // The sign string is put in front whatever the sum is. For example, two "Player: Alex"
            // entries of 100 and 50 print as "2. Player: Alex: +150.00$ (2)" when a 200 batch
            // ranks first.
            source.sendFeedback(class_2561.method_43470(String.format("§7%d. §f%s§7: %s%.2f$§7 (%d)",
                    i + 1, top.get(i).getKey(), sign, group.stream().mapToDouble(tx -> tx.amount).sum(), group.size())));
        }
    }
}
