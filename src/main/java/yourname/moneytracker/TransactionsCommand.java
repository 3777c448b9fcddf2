package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Client-side /mt transactions command that lists the current server's recorded transactions,
 * newest first, ten per page, with clickable page links.
 */
public class TransactionsCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("transactions")
                        // /mt transactions
                        .executes(context -> runTransactions(context.getSource(), 1))
                        // /mt transactions <page>
                        .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> runTransactions(context.getSource(), IntegerArgumentType.getInteger(context, "page")))
                        )
                )
        );
    }

    private static int runTransactions(FabricClientCommandSource source, int requestedPage) {
        MoneyTrackerConfig.ServerData serverData = SearchCommand.getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();

        if (serverData.allTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e.").method_27692(class_124.field_1054));
            return 1;
        }
        SearchCommand.sendPage(source, serverData.allTransactions, requestedPage, SearchCommand.header("Transactions", serverId), "/mt transactions ");
        return 1;
    }
}
