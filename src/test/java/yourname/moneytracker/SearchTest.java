/*
 * Checks /mt search paging, where a number at the end of the query is read as the page number, and
 * a query that is only a number is searched for as text.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yourname.moneytracker.ClientRun.configWith;
import static yourname.moneytracker.ClientRun.tx;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearchTest {

    @Test
    void aNumberAtTheEndOfTheQueryIsThePage() throws Exception {
        List<String> records = new ArrayList<>();
        // Twelve entries match "diamond" whatever the case, which makes two pages, and a Spent
        // "Gold 7" entry is added for the number-only query.
        for (int i = 1; i <= 12; i++) records.add(tx(i, "Earned", i, "Diamond sale " + i));
        records.add(tx(13, "Spent", 7, "Gold 7"));
        List<String> chat = ClientRun.run(configWith(String.join(",", records), "", "", -1), ":join play.example.net",
                "/mt search diamond", "/mt search diamond 2", "/mt search diamond 9", "/mt search 7").chat();

        assertEquals("--- Search Results for 'diamond' on play.example.net (Page 1/2) ---", chat.get(0));
        assertTrue(chat.get(1).endsWith("Diamond sale 12"), chat.get(1));
        assertTrue(chat.get(10).endsWith("Diamond sale 3"), chat.get(10));
        assertEquals("[Next >>]", chat.get(11));
        // Page 2 and page 9, which lies past the end, are both expected to print the same page-2
        // block, starting at index 12 and at index 16.
        for (int start : new int[] {12, 16}) {
            assertEquals("--- Search Results for 'diamond' on play.example.net (Page 2/2) ---", chat.get(start));
            assertTrue(chat.get(start + 1).endsWith("Diamond sale 2"), chat.get(start + 1));
            assertTrue(chat.get(start + 2).endsWith("Diamond sale 1"), chat.get(start + 2));
            assertEquals("[<< Prev]", chat.get(start + 3));
        }
        // A query that is only a number is searched for.
        assertEquals("--- Search Results for '7' on play.example.net (Page 1/1) ---", chat.get(20));
        // The "Gold 7" entry, timestamp 13, comes before "Diamond sale 7", timestamp 7. The 23
        // lines in all are 12 for page one, 4 for each page-2 block and 3 for this search.
        assertTrue(chat.get(21).endsWith("-7.00$ on Gold 7"), chat.get(21));
        assertTrue(chat.get(22).endsWith("+7.00$ from Diamond sale 7"), chat.get(22));
        assertEquals(23, chat.size());
    }
}
