/*
 * Checks what each /mt command prints. Most tests run against RECORDS, a fixed set of saved
 * entries, and compare chat line by line. It covers paging, the sell batch list, totals, stats,
 * top sources, and the messages sent when no server is detected or when the server has nothing
 * saved. runCommand joins the server first, then runs the given commands.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yourname.moneytracker.ClientRun.configWith;
import static yourname.moneytracker.ClientRun.tx;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * Seven entries of five types, two sell batches of 200 and 10, one pending listing priced
     * 1100, and a balance of 5000; every expected figure below comes from these.
     */
    private static final String RECORDS = configWith(String.join(",",
                    tx(1, "Earned", 100, "Player: Alex"), tx(2, "Spent", 30, "Server Shop: 64 Bread"),
                    tx(3, "Earned", 50, "Player: Alex"), tx(4, "VotePointEarn", 1, "Vote Reward"),
                    tx(5, "Spent", 300, "PShop Buy: Qty: 2 Diamond from Alex"), tx(6, "VoteShopBuy", 5, "Vote Shop: Crate Key"),
                    tx(7, "Listed", 1100, "AH List: 16x Diamond")),
            tx(8, "SellAll", 200, "Sell All Batch") + "," + tx(9, "SellAll", 10, "Sell Hand Batch"),
            "{\"uniqueId\": \"a\", \"itemName\": \"Diamond\", \"listedPrice\": 1100, \"timestampListed\": 7, \"quantity\": 16}", 5000);

    private static List<String> runCommand(String config, String... commands) throws Exception {
        // Every script joins first, so the commands find server data.
        List<String> script = new ArrayList<>(List.of(":join play.example.net"));
        script.addAll(List.of(commands));
        return ClientRun.run(config, script.toArray(String[]::new)).chat();
    }

    @Test
    void transactionsAreListedNewestFirstTenAPage() throws Exception {
        List<String> earnings = new ArrayList<>();
        // Entry i has both timestamp and amount i, so newest first means amounts 12 down to 1.
        for (int i = 1; i <= 12; i++) earnings.add(tx(i, "Earned", i, "Source " + i));
        // Page 5 of 2 is expected to show page 2 again, as the second header at index 12 shows.
        List<String> chat = runCommand(configWith(String.join(",", earnings), "", "", -1), "/mt transactions", "/mt transactions 5");

        assertEquals("--- Transactions on play.example.net (Page 1/2) ---", chat.get(0));
        assertTrue(chat.get(1).endsWith("+12.00$ from Source 12"), chat.get(1));
        assertTrue(chat.get(10).endsWith("+3.00$ from Source 3"), chat.get(10));
        assertEquals("[Next >>]", chat.get(11));
        assertEquals("--- Transactions on play.example.net (Page 2/2) ---", chat.get(12));
        assertTrue(chat.get(14).endsWith("+1.00$ from Source 1"), chat.get(14));
        assertEquals("[<< Prev]", chat.get(15));
        // 16 lines: header, 10 entries and a next link for page one, then header, 2 entries and a
        // previous link for page two.
        assertEquals(16, chat.size());
    }

    @Test
    void sellBatchesAreListed() throws Exception {
        List<String> chat = runCommand(RECORDS, "/mt sellall");

        assertEquals("--- Sell Batches on play.example.net (Page 1/1) ---", chat.get(0));
        // The batch with timestamp 9 comes before the one with timestamp 8.
        assertTrue(chat.get(1).endsWith("+10.00$ from Sell Hand Batch"), chat.get(1));
        assertTrue(chat.get(2).endsWith("+200.00$ from Sell All Batch"), chat.get(2));
        assertEquals(3, chat.size());
    }

    @Test
    void totalsKeepMoneyAndVotePointsApart() throws Exception {
        // Earned is 100 + 50 + 200 + 10 = 360 and Spent is 30 + 300 = 330. The Listed 1100 and the
        // vote points are left out of both.
        assertEquals(List.of("--- Totals on play.example.net ---", "Earned: +360.00$", "Spent: -330.00$", "Net: +30.00$",
                "Vote points: +1 VP earned, -5 VP spent"), runCommand(RECORDS, "/mt totals"));
    }

    @Test
    void statsCountTypesListingsAndBalance() throws Exception {
        // Types are in alphabetical order, and the batches are counted apart, as "Sell batches:
        // 2".
        assertEquals(List.of("--- Stats on play.example.net ---", "Earned: 2", "Listed: 1", "Spent: 2", "VotePointEarn: 1",
                "VoteShopBuy: 1", "Sell batches: 2", "Pending AH listings: 1 (1100.00$ listed)", "Last known balance: 5000.00$"),
                runCommand(RECORDS, "/mt stats"));
    }

    @Test
    void topSourcesRankIncomeAndSpendingBySum() throws Exception {
        // Alex's two entries add to 150, which ranks between the 200 and 10 batches; listings and
        // vote shop entries appear in neither section.
        assertEquals(List.of("--- Top Sources on play.example.net ---", "Income:", "1. Sell All Batch: +200.00$ (1)",
                "2. Player: Alex: +150.00$ (2)", "3. Sell Hand Batch: +10.00$ (1)", "Spending:",
                "1. PShop Buy: Qty: 2 Diamond from Alex: -300.00$ (1)", "2. Server Shop: 64 Bread: -30.00$ (1)"),
                runCommand(RECORDS, "/mt topsources"));
    }

    @Test
    void commandsNeedADetectedServerAndSayWhenThereIsNothingToShow() throws Exception {
        // The first six commands run before any join. After joining with no config, the five list
        // commands each find nothing to show.
        List<String> chat = ClientRun.run(null, "/mt transactions", "/mt sellall", "/mt totals", "/mt stats", "/mt topsources",
                "/mt search diamond", ":join play.example.net", "/mt transactions", "/mt sellall", "/mt totals", "/mt stats", "/mt topsources").chat();

        // distinct turns six identical error lines into one.
        assertEquals(List.of("Not connected or server not detected."), chat.subList(0, 6).stream().distinct().toList());
        assertEquals(List.of("No transactions recorded for play.example.net.", "No sell batches recorded for play.example.net.",
                "No transactions recorded for play.example.net.", "Nothing recorded for play.example.net yet.",
                "No income or spending recorded for play.example.net."), chat.subList(6, 11));
    }
}
