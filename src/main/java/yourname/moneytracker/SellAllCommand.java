package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * Client-side /mt sellall command that lists the current server's finalized sell batches, newest
 * first, ten per page; a batch's parts are its line's hover text.
 */
public class SellAllCommand {

    /**
     * Every command class registers its own "mt" literal, and Brigadier merges literals with the
     * same name, so each call adds one subcommand. integer(1) rejects pages below 1 before
     * runSellAll runs.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt").then(ClientCommandManager.literal("sellall")
                .executes(context -> runSellAll(context.getSource(), 1))
                .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> runSellAll(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))));
    }

    private static int runSellAll(FabricClientCommandSource source, int requestedPage) {
        // Lists sellAllTransactions only; "sell batches" fills the empty-list message, e.g. "No
        // sell batches recorded for play.example.net."
        return SearchCommand.runListCommand(source, serverData -> serverData.sellAllTransactions, "Sell Batches", "sell batches", "/mt sellall ", requestedPage);
    }
}
