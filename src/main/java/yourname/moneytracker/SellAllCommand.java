package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Client-side /mt sellall command that lists the current server's finalized sell batches, newest
 * first, ten per page; a batch's parts are its line's hover text.
 */
public class SellAllCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("sellall")
                        .executes(context -> runSellAll(context.getSource(), 1))
                        .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> runSellAll(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))));
    }

    private static int runSellAll(FabricClientCommandSource source, int requestedPage) {
        MoneyTrackerConfig.ServerData serverData = SearchCommand.getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();
        if (serverData.sellAllTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo sell batches recorded for §b" + serverId + "§e.").method_27692(class_124.field_1054));
        } else {
            SearchCommand.sendPage(source, serverData.sellAllTransactions, requestedPage, SearchCommand.header("Sell Batches", serverId), "/mt sellall ");
        }
        return 1;
    }
}
