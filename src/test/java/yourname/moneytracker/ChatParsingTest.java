/*
 * Feeds server chat lines to the client and checks which of them become saved entries, and with
 * what type, amount and sourceDest. It covers shop and player payments, vote rewards in money and
 * points, grouping of sell lines into batches, dropping the same text repeated within 600 ms,
 * ignoring money text in player chat, and loading, pruning and per-server keeping of saved
 * entries.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yourname.moneytracker.ClientRun.tx;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ChatParsingTest {

    @Test
    void incomeAndSpendingLinesAreRecorded() throws Exception {
        // A null config means no file is written, so the client starts from its own defaults.
        ClientRun run = ClientRun.run(null, ":join play.example.net",
                "[Shop] You sold 16 Wheat to Steve for $120.50", "[Shop] You bought 2 Diamond from Alex for $300",
                "You got $50 from Alex. Balance: $1,050.00", "You have sent $20 to Bob.", "Shop > You bought 64 Bread for $32",
                "[ARM] Region extended for 7 days (For 1,500$.", "You received $25.00. Balance: $1,075.00",
                "HeadDB> You bought Zombie Head for 150 $");

        // A payment with no named sender, such as "You received $25.00", is saved as
        // Unknown/System. Thousands separators such as "1,500" are read as 1500.
        assertEquals(List.of("Earned 120.5 PShop Sale: Qty: 16 Wheat to Steve", "Spent 300.0 PShop Buy: Qty: 2 Diamond from Alex",
                "Earned 50.0 Player: Alex", "Spent 20.0 Player: Bob", "Spent 32.0 Server Shop: 64 Bread",
                "Spent 1500.0 Shop Plot Rent/Extend", "Earned 25.0 Unknown/System", "Spent 150.0 HeadDB: Zombie Head"),
                run.records("allTransactions"));
        assertTrue(run.chat().contains("[Shop] You sold 16 Wheat to Steve for $120.50"), run.output);
    }

    @Test
    void voteRewardsAreMoneyAndPoints() throws Exception {
        // The first vote line carries both a point and money, the rank lines add money named by
        // rank, and a purchase priced in points is saved as VoteShopBuy rather than Spent.
        ClientRun run = ClientRun.run(null, ":join play.example.net",
                "Vote >> Thank you for voting! You gained 1 vote point, $1,000 and a key!",
                "Vote >> You gained an additional 1 vote point, and $1,000 for your Supporter rank!",
                "Vote >> You gained an additional 1 vote point, and $3,000 for your MVP rank!",
                "Shop > You bought Crate Key for 5 points.");

        assertEquals(List.of("VotePointEarn 1.0 Vote Reward", "Earned 1000.0 Vote Reward (Standard)", "Earned 1000.0 Vote Reward (Supporter)",
                "Earned 3000.0 Vote Reward (MVP)", "VoteShopBuy 5.0 Vote Shop: Crate Key"), run.records("allTransactions"));
    }

    @Test
    void sellLinesGatherIntoBatches() throws Exception {
        // The ":wait 1300" gaps close each batch. The first batch is 1234.50 + 200.00 = 1434.50, a
        // space serving as the thousands separator. The second is 10.00 + 500.00 = 510.00, since
        // the chest line joins the open Sell Hand batch.
        ClientRun run = ClientRun.run(null, ":join play.example.net",
                "Shop > You sold 64 Wheat for a total of $1 234.50", "Shop > You sold 32 Carrot for a total of $200.00", ":wait 1300",
                "Shop > You sold 64 x Wheat for $10.00", "SellChests » Your chest made $500.00", ":wait 1300",
                // A batch with a Sell Hand line outlasts the batch time and ends with the next other transaction.
                "/mt sellall", "You have sent $20 to Bob.", "Shop > You sold 1 x Stone for $1.00");

        assertEquals(List.of("SellAll 1434.5 Sell All Batch", "SellAll 510.0 Sell Hand Batch", "SellAll 1.0 Sell Hand Batch"),
                run.records("sellAllTransactions"));
        // Batch lines never reach allTransactions; only the payment to Bob does.
        assertEquals(List.of("Spent 20.0 Player: Bob"), run.records("allTransactions"));
        List<JsonObject> batches = run.server().getAsJsonArray("sellAllTransactions").asList().stream().map(b -> b.getAsJsonObject()).toList();
        assertEquals("Sell All (1234.50) | Sell All (200.00)", batches.get(0).get("description").getAsString());
        assertEquals("Sell Hand: 64x Wheat (10.00) | Sell Chest Plugin (500.00)", batches.get(1).get("description").getAsString());
        assertTrue(run.chat().contains("--- Sell Batches on play.example.net (Page 1/1) ---"), run.output);
        // When /mt sellall runs, only the first batch has finished. The Sell Hand batch is still
        // open, so no listed line ends with "Sell Hand Batch".
        assertFalse(run.chat().stream().anyMatch(line -> line.endsWith("Sell Hand Batch")), run.output);
    }

    @Test
    void theSameTextWithin600MsIsRecordedOnce() throws Exception {
        // The first two identical lines arrive together, so only one is kept; after 700 ms the
        // same text counts again.
        ClientRun run = ClientRun.run(null, ":join play.example.net",
                "You have sent $20 to Bob.", "You have sent $20 to Bob.", ":wait 700", "You have sent $20 to Bob.");

        assertEquals(List.of("Spent 20.0 Player: Bob", "Spent 20.0 Player: Bob"), run.records("allTransactions"));
    }

    @Test
    void playerChatIsShownButNeverReadAsMoney() throws Exception {
        // ":chat" lines are player chat. Their money text is shown but never saved, so
        // lastKnownBalance keeps its default of -1.
        ClientRun run = ClientRun.run(null, ":join play.example.net", ":chat You got $50 from Alex. Balance: $1,050.00", ":chat Balance: $1.00",
                "You have sent $20 to Bob.");

        assertEquals(List.of("Spent 20.0 Player: Bob"), run.records("allTransactions"));
        assertEquals(-1.0, run.server().get("lastKnownBalance").getAsDouble());
        assertTrue(run.chat().contains("Balance: $1.00"), run.output);
    }

    @Test
    void savedRecordsAreLoadedPrunedAndKeptPerServer() throws Exception {
        // maxLogSize 2 cuts the three saved entries to the newest two on load, and the new payment
        // then pushes out "old two". The page setting of 50 is saved back as 10, and the other
        // server's single entry is left alone.
        String config = "{\"maxLogSize\": 2, \"maxAhHistoryPagesToCheck\": 50, \"checkAhHistoryOnLogin\": false, \"serverTransactions\": {"
                + "\"play.example.net\": {\"allTransactions\": [" + tx(1, "Earned", 1, "old one") + "," + tx(2, "Earned", 2, "old two") + ","
                + tx(3, "Spent", 3, "old three") + "]}, \"other.example.net\": {\"allTransactions\": [" + tx(4, "Earned", 4, "elsewhere") + "]}}}";
        ClientRun run = ClientRun.run(config, ":join play.example.net", "/mt search old", "/mt search elsewhere", "You have sent $20 to Bob.");

        List<String> chat = run.chat();
        assertEquals("--- Search Results for 'old' on play.example.net (Page 1/1) ---", chat.get(0));
        assertTrue(chat.get(1).endsWith("old three") && chat.get(2).endsWith("old two"), run.output);
        // Search only looks at the joined server, so text saved under another server is not found.
        assertEquals("No transactions found matching 'elsewhere' for play.example.net.", chat.get(3));
        assertEquals(List.of("Spent 3.0 old three", "Spent 20.0 Player: Bob"), run.records("allTransactions"));
        assertEquals(10, run.config().get("maxAhHistoryPagesToCheck").getAsInt());
        assertEquals(1, run.config().getAsJsonObject("serverTransactions").getAsJsonObject("other.example.net").getAsJsonArray("allTransactions").size());
    }
}
