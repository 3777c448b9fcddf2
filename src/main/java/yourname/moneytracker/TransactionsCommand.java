/*
 * Registers /mt transactions with an optional page and hands the server's allTransactions, with
 * its header wording, empty-list wording and a command text ending in a space, to
 * SearchCommand.runListCommand, which does the paging and output.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * Client-side /mt transactions command that lists the current server's recorded transactions,
 * newest first, ten per page, with clickable page links.
 */
public class TransactionsCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // integer(1) rejects 0 and negative pages before the command runs. A page past the end,
        // such as 5 of 2, is left to runListCommand, which CommandsTest expects to show the last
        // page.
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
        return SearchCommand.runListCommand(source, serverData -> serverData.allTransactions, "Transactions", "transactions", "/mt transactions ", requestedPage);
    }
}
