/*
 * Registers the client-side /mt search command and prints paged transaction lists in chat. A
 * search keeps the current server's transactions whose type, source/destination or description
 * contains the query, ignoring case, and passes them to sendPage with a header and the command
 * prefix its page links rerun. runListCommand pages any list taken from the same server data,
 * using header for its title line. Server data is fetched from MoneyTrackerClient on every call,
 * and the date formatter is the only state shared between calls.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class SearchCommand {

    /**
     * Entries per page. For example, 23 entries give ceil(23/10) = 3 pages, and the last page
     * holds reversed indexes 20 to 22.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Shows month, day, hour and minute only, in the JVM's default time zone, so lines never show
     * the year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Group 1 is everything up to the last non-space before the trailing whitespace, and group 2
     * is one to nine digits, which keeps parseInt within int range. "diamond sword 3" gives
     * "diamond sword" and 3. A bare "3" does not match, because group 1 needs a character before
     * the whitespace.
     */
    private static final Pattern QUERY_PAGE_PATTERN = Pattern.compile("^(.*\\S)\\s+(\\d{1,9})$");

    /**
     * Both branches end in runSearch, and the page defaults to 1 when none is given.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("search")
                        // /mt search <query...>
                        .then(ClientCommandManager.argument("query", StringArgumentType.greedyString())
                                .executes(context -> runSearch(context, StringArgumentType.getString(context, "query"), 1))
                                // /mt search <query...> <page>
                                .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> runSearch(context, StringArgumentType.getString(context, "query"), IntegerArgumentType.getInteger(context, "page")))
                                )
                        )
                )
        );
    }

    /**
     * Returns 0 only when no server is detected, and 1 otherwise, including when nothing matches.
     */
    private static int runSearch(CommandContext<FabricClientCommandSource> context, String query, int requestedPage) throws CommandSyntaxException {
        // A whole number at the end of the typed query is the page, since the greedy query takes it in.
        Matcher pageMatcher = QUERY_PAGE_PATTERN.matcher(query);
        // A number found at the end of the text overrides requestedPage. So "foo 2" shows page 2
        // of the matches for "foo". A search term that itself ends in a number, such as "x 64",
        // searches "x" and asks for page 64, which sendPage clamps to the last page.
        if (pageMatcher.matches()) {
            query = pageMatcher.group(1);
            requestedPage = Integer.parseInt(pageMatcher.group(2));
        }
        FabricClientCommandSource source = context.getSource();
        String serverId = MoneyTrackerClient.getCurrentServerId();
        MoneyTrackerConfig.ServerData serverData = getServerDataOrSendError(source);
        // getServerDataOrSendError has already sent the error, so this only returns.
        if (serverData == null) return 0;

        List<MoneyTrackerConfig.Transaction> allTransactions = serverData.allTransactions;
        if (allTransactions == null) { // Safeguard against missing list
            allTransactions = new ArrayList<>();
            // The new list is stored back on the server data, so later readers get an empty list
            // instead of null.
            serverData.allTransactions = allTransactions;
        }

        if (allTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e to search.").method_27692(class_124.field_1054));
            return 1;
        }

        // The query is lowercased once, and each field is lowercased inside the filter, so
        // matching ignores case. Null transactions and null fields never match.
        String lowerCaseQuery = query.toLowerCase();
        List<MoneyTrackerConfig.Transaction> filteredTransactions = allTransactions.stream()
                .filter(tx -> tx != null && (
                        (tx.type != null && tx.type.toLowerCase().contains(lowerCaseQuery)) ||
                        (tx.sourceDest != null && tx.sourceDest.toLowerCase().contains(lowerCaseQuery)) ||
                        (tx.description != null && tx.description.toLowerCase().contains(lowerCaseQuery))
                ))
                .collect(Collectors.toList());

        // No match is a normal result, so it still returns 1 after the message.
        if (filteredTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions found matching '§f" + query + "§e' for §b" + serverId + "§e.").method_27692(class_124.field_1054));
            return 1;
        }

        // The header is built in parts so the query and server id get their own styles. sendPage
        // appends the page counter to this same object.
        class_5250 header = class_2561.method_43470("--- Search Results for '").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(query).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("' on ").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075));
        // The query is reused as searched, so clicking a link reruns the same search with only the
        // page number changed.
        sendPage(source, filteredTransactions, requestedPage, header, "/mt search " + query + " ");
        return 1;
    }

    /**
     * The current server's data, or null after telling the player that no server is detected.
     */
    static MoneyTrackerConfig.ServerData getServerDataOrSendError(FabricClientCommandSource source) {
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
        if (serverData == null || MoneyTrackerClient.getCurrentServerId() == null) {
            source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
            return null;
        }
        return serverData;
    }

    /**
     * Runs a paged list command: one page of a list of the current server's data, or a yellow line
     * saying that no such entries are recorded. Returns 0 only when no server is detected.
     */
    static int runListCommand(FabricClientCommandSource source, Function<MoneyTrackerConfig.ServerData, List<MoneyTrackerConfig.Transaction>> list,
                              String title, String entriesName, String commandBase, int requestedPage) {
        MoneyTrackerConfig.ServerData serverData = getServerDataOrSendError(source);
        if (serverData == null) return 0;
        String serverId = MoneyTrackerClient.getCurrentServerId();
        // The function is applied twice, once for the emptiness check and once for the page, so it
        // runs again on the same server data.
        if (list.apply(serverData).isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo " + entriesName + " recorded for §b" + serverId + "§e.").method_27692(class_124.field_1054));
        } else {
            sendPage(source, list.apply(serverData), requestedPage, header(title, serverId), commandBase);
        }
        return 1;
    }

    /**
     * A yellow "--- TITLE on SERVER" header start, as the /mt commands print it.
     */
    static class_5250 header(String title, String serverId) {
        return class_2561.method_43470("--- " + title + " on ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075));
    }

    /**
     * Sends one page of the given transactions, newest first: the header with the page number, the
     * page's lines and the links to the pages around it, which run commandBase with a page number.
     */
    static void sendPage(FabricClientCommandSource source, List<MoneyTrackerConfig.Transaction> transactions, int requestedPage, class_5250 header, String commandBase) {
        // The copy is reversed, not the caller's list, so the stored order stays oldest first
        // while the copy puts the newest entry at index 0.
        List<MoneyTrackerConfig.Transaction> reversedView = new ArrayList<>(transactions);
        Collections.reverse(reversedView);

        int totalTransactions = reversedView.size();
        // Integer counts are divided as doubles so the ceiling counts a partial page. Zero
        // transactions give 0 pages.
        int totalPages = (int) Math.ceil((double) totalTransactions / PAGE_SIZE);
        // Clamps to 1..totalPages. With 3 pages, a request for 9 becomes 3, so startIndex is 20
        // and endIndex is min(30, 23) = 23. With 0 pages, min gives 0 and max raises it to 1, so
        // the header reads "Page 1/0".
        int currentPage = Math.max(1, Math.min(requestedPage, totalPages));
        int startIndex = (currentPage - 1) * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalTransactions);

        // The counter is appended to the header object the caller passed in, changing it in place.
        header.method_10852(class_2561.method_43470(" (Page ").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(String.valueOf(currentPage)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("/").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(String.valueOf(totalPages)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(") ---").method_27692(class_124.field_1054));
        source.sendFeedback(header);

        // Because currentPage is clamped to an existing page, this holds only when the list is
        // empty.
        if (startIndex >= totalTransactions) {
            source.sendFeedback(class_2561.method_43470("§7No transactions on this page.").method_27692(class_124.field_1080));
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                MoneyTrackerConfig.Transaction tx = reversedView.get(i);
                // timestamp is read as epoch milliseconds.
                class_5250 line = class_2561.method_43470("§7[" + DATE_FORMAT.format(new Date(tx.timestamp)) + "] ").method_27692(class_124.field_1080);
                // These defaults ("~" sign, two decimals, "$") apply to any type not matched
                // below.
                class_124 amountColor = class_124.field_1068;
                String typePrefix = "~";
                class_124 typeColor = class_124.field_1054;
                String unit = "$";
                String amountFormat = "%.2f";

                // Each known type sets its own sign and style. Delisted and the two vote point
                // types print whole numbers, and the vote types use " VP" in place of "$".
                if ("Earned".equals(tx.type) || "SellAll".equals(tx.type)) {
                    typePrefix = "+"; amountColor = class_124.field_1060; typeColor = class_124.field_1060;
                } else if ("Spent".equals(tx.type)) {
                    typePrefix = "-"; amountColor = class_124.field_1061; typeColor = class_124.field_1061;
                } else if ("Listed".equals(tx.type)) {
                    typePrefix = ">"; amountColor = class_124.field_1075; typeColor = class_124.field_1075;
                } else if ("Delisted".equals(tx.type)) {
                    typePrefix = "<"; amountColor = class_124.field_1080; typeColor = class_124.field_1080; amountFormat = "%.0f";
                } else if ("VoteShopBuy".equals(tx.type)) {
                    typePrefix = "-"; amountColor = class_124.field_1078; typeColor = class_124.field_1078; unit = " VP"; amountFormat = "%.0f";
                } else if ("VotePointEarn".equals(tx.type)) {
                    typePrefix = "+"; amountColor = class_124.field_1076; typeColor = class_124.field_1076; unit = " VP"; amountFormat = "%.0f";
                }

                line.method_10852(class_2561.method_43470(typePrefix).method_27692(typeColor));
                String amountString;
                // True only when the amount is exactly zero and the type is Listed, or is Spent
                // with a sourceDest starting with "AH Item:".
                boolean isLikelyFailedAHListerOrBuy = tx.amount == 0.000 && 
                    (("Listed".equals(tx.type)) || 
                     ("Spent".equals(tx.type) && tx.sourceDest != null && tx.sourceDest.startsWith("AH Item:")));

                // Listed is excluded, so only that Spent case prints N/A. A zero Listed amount
                // goes to the branch below and prints "0.00$".
                if (isLikelyFailedAHListerOrBuy && !"Listed".equals(tx.type)) { 
                     amountString = "N/A"; 
                } else if ("Delisted".equals(tx.type)){
                     amountString = "0";
                } else if ("Listed".equals(tx.type) && tx.amount == 0.000) {
                     amountString = String.format(amountFormat, tx.amount) + unit;
                } else if (tx.amount == 0.000 && !amountFormat.equals("%.0f")) { 
                    if (tx.sourceDest != null && tx.sourceDest.contains("(Price Unknown)")) {
                        amountString = "N/A";
                    } else {
                        amountString = String.format(amountFormat, tx.amount) + unit;
                    }
                } else {
                    amountString = String.format(amountFormat, tx.amount) + unit;
                }
                line.method_10852(class_2561.method_43470(amountString).method_27692(amountColor));

                // sourceDest is shown only when it has text other than the literal "Unknown". The
                // joining word depends on type, and any other type gets " : ".
                if (tx.sourceDest != null && !tx.sourceDest.equals("Unknown") && !tx.sourceDest.isBlank()) {
                    String preposition = " : ";
                    if ("Earned".equals(tx.type) || "SellAll".equals(tx.type) || "VotePointEarn".equals(tx.type)) preposition = " from ";
                    else if ("Spent".equals(tx.type) || "VoteShopBuy".equals(tx.type)) preposition = " on ";
                    else if ("Listed".equals(tx.type) || "Delisted".equals(tx.type)) preposition = " : ";
                   
                    line.method_10852(class_2561.method_43470(preposition).method_27692(class_124.field_1080));
                    line.method_10852(class_2561.method_43470(tx.sourceDest).method_27692(class_124.field_1068));
                }
                // The description is not printed in the line. It is attached as hover text on the
                // whole line, the same construct the page links use for "Go to page N".
                if (tx.description != null && !tx.description.isBlank()) {
                   line.method_10862(line.method_10866().method_10949(
                        new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(tx.description))
                   ));
                }
                source.sendFeedback(line);
            }
        }

        // Footer navigation with clickable page links
        class_5250 footerNav = class_2561.method_43470("").method_27692(class_124.field_1080);
        // Prev appears from page 2 on, and Next before the last page. On a single page or an empty
        // list neither appears, so no footer is sent.
        boolean hasPrev = currentPage > 1; boolean hasNext = currentPage < totalPages;
        int prevPage = currentPage - 1; int nextPage = currentPage + 1;
        if (hasPrev) {
            // A click runs commandBase plus the page number, e.g. "/mt search foo " + 3. That is
            // why the prefixes passed in end with a space.
            footerNav.method_10852(class_2561.method_43470("[<< Prev]").method_27692(class_124.field_1065)
                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + prevPage))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + prevPage)))));
        }
        // The separator is added only between two links.
        if (hasPrev && hasNext) { 
            footerNav.method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080));
        }
        if (hasNext) {
            footerNav.method_10852(class_2561.method_43470("[Next >>]").method_27692(class_124.field_1065)
                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + nextPage))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + nextPage)))));
        }
        if (hasPrev || hasNext) {
            source.sendFeedback(footerNav);
        }
    }
}
