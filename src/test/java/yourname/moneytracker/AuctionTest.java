/*
 * Drives the client through auction house chat lines and checks what ends up saved. It covers
 * listing, removing, selling with and without a known quantity, the history and expiry check on
 * joining, purchase prices taken from balance drops, and balance checks the player does not see.
 * Each test scripts one ClientRun, then reads the config saved after the process has ended.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yourname.moneytracker.ClientRun.configWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class AuctionTest {

    /**
     * Builds one pendingAhListings JSON object; listedAt is in epoch milliseconds and the price is
     * written as a plain number.
     */
    private static String listing(String id, String item, double price, long listedAt, int quantity) {
        return "{\"uniqueId\": \"" + id + "\", \"itemName\": \"" + item + "\", \"listedPrice\": " + price + ", \"timestampListed\": " + listedAt
                + ", \"quantity\": " + quantity + "}";
    }

    /**
     * Counts exact matches in the whole output; the tests use it for lines such as "> /bal" and ">
     * /ah history 1".
     */
    private static long countLines(ClientRun run, String line) {
        return run.output.lines().filter(line::equals).count();
    }

    @Test
    void listingsAreTrackedUntilRemovedOrSold() throws Exception {
        // The ":wait 700" steps keep the repeated "put x16 Diamond on sale" lines more than 600 ms
        // apart, so the second is not dropped as a duplicate.
        ClientRun run = ClientRun.run(configWith("", "", "", -1), ":join play.example.net",
                "[Auctionhouse] You just put x16 Diamond on sale for $1,100.00.", "[Auctionhouse] You just removed x16 Diamond from the sales.",
                ":wait 700", "[Auctionhouse] You just put x16 Diamond on sale for $1,100.00.", "[Auctionhouse] Steve just bought x16 Diamond.",
                ":wait 700", "[Auctionhouse] Steve just bought Diamond.");

        // A sale line without a quantity still records a sale, at 0.0 and marked Price Unknown.
        // Both listings are gone from pendingAhListings by the end: one removed, one sold.
        assertEquals(List.of("Listed 1100.0 AH List: 16x Diamond", "Delisted 0.0 AH Delist: 16x Diamond", "Listed 1100.0 AH List: 16x Diamond",
                "Earned 1000.01 AH Sale: 16x Diamond to Steve (Online)", "Earned 0.0 AH Sale: Diamond to Steve (Online - Price Unknown)"),
                run.records("allTransactions"));
        assertEquals(0, run.server().getAsJsonArray("pendingAhListings").size());
    }

    @Test
    void historyCheckOnJoinRecordsOfflineSalesAndExpiredListings() throws Exception {
        long now = System.currentTimeMillis();
        // The first listing is 8 days old (8 × 86,400,000 ms). The replace swaps the off switch
        // for a page cap of 1, so the check runs on join and reads one page.
        String config = configWith("", "", listing("old", "Gold", 50, now - 8 * 86_400_000L, 4) + "," + listing("new", "Diamond", 1100, now, 16), 1000)
                .replace("\"checkAhHistoryOnLogin\": false", "\"maxAhHistoryPagesToCheck\": 1");
        ClientRun run = ClientRun.run(config, ":join play.example.net", ":wait 3500", "(AuctionHouse) Transactions Both of Me (1/3)",
                "You has sold x16 Diamond to the player Bob for $1,100.00 (1 day ago)", "Welcome back!", ":wait 1500", "Balance: $1,200.00");

        // The history reply lines are not in the player's chat; only the tracker's two notices and
        // the rejoin change are. The +200.00 is 1200 less the saved 1000.
        assertEquals(List.of("[MoneyTracker] Checking AH history/expiry... (Chat will be suppressed)", "[MoneyTracker] AH history/expiry check complete.",
                "[MoneyTracker] Rejoin balance change on play.example.net: +200.00"), run.chat());
        // The history request is sent once, and before the balance request.
        assertTrue(run.output.indexOf("> /ah history 1") < run.output.indexOf("> /bal"), run.output);
        assertEquals(1, countLines(run, "> /ah history 1"));
        // The 8-day-old Gold listing is recorded as expired, and the Diamond listing as an offline
        // sale to Bob.
        assertEquals(List.of("Delisted 0.0 AH Expired: 4x Gold", "Earned 1100.0 AH Sale: 16x Diamond to Bob (Offline)"), run.records("allTransactions"));
        assertEquals(0, run.server().getAsJsonArray("pendingAhListings").size());
    }

    @Test
    void purchasePriceIsTheBalanceDrop() throws Exception {
        // A payment logged since the last balance is not part of the price.
        ClientRun known = ClientRun.run(configWith("", "", "", 5000), ":join play.example.net", "You have sent $20 to Bob.",
                "[Auctionhouse] You just purchased Diamond Sword.", "Balance: $4,230.00");
        ClientRun unknown = ClientRun.run(configWith("", "", "", -1), ":join play.example.net", "[Auctionhouse] You just purchased Diamond Sword.");

        assertEquals(1, countLines(known, "> /bal"));
        assertFalse(known.chat().contains("Balance: $4,230.00"), known.output);
        // The balance fell from 5000 to 4230, which is 770; taking away the 20 sent to Bob since
        // then leaves 750 for the sword.
        assertEquals(List.of("Spent 20.0 Player: Bob", "Spent 750.0 AH Item: Diamond Sword"), known.records("allTransactions"));
        assertEquals(4230.0, known.server().get("lastKnownBalance").getAsDouble());
        // With no saved balance (-1) no balance request is sent, and the purchase is saved at 0.0
        // with Price Unknown.
        assertEquals(0, countLines(unknown, "> /bal"));
        assertEquals(List.of("Spent 0.0 AH Item: Diamond Sword (Price Unknown)"), unknown.records("allTransactions"));
    }

    @Test
    void balanceIsCheckedQuietlyWhenInactiveAndOnRejoin() throws Exception {
        // Four "> /bal" lines are expected: the one the player typed and three the client sends
        // itself. Only the typed reply and the rejoin notice reach chat, and +200.00 is 1150 less
        // the 950 that arrived while paused.
        ClientRun run = ClientRun.run(configWith("", "", "", 1000), ":join play.example.net", "/bal", "Balance: $1,000.00",
                ":unfocus", ":wait 200", "Balance: $900.00", ":focus", ":wait 100", ":pause", ":wait 200", "Balance: $950.00", ":resume",
                ":wait 3000", "Balance: $1,150.00");

        assertEquals(List.of("Balance: $1,000.00", "[MoneyTracker] Rejoin balance change on play.example.net: +200.00"), run.chat());
        assertEquals(4, countLines(run, "> /bal"));
        assertEquals(1150.0, run.server().get("lastKnownBalance").getAsDouble());
    }
}
