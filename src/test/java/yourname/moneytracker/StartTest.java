/*
 * Plays a scripted session that joins a server and types /ah, then checks the output for the mod's
 * start line and the lines "> /ah" and "> /bal", that no balance line reached chat, and the
 * balance stored for the server.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void joinedServerIsTrackedAndTheBalanceAfterAhIsStoredQuietly() throws Exception {
        // The ":wait 500" line holds back the "/ah" line for 500 ms after the join.
        ClientRun run = ClientRun.run(null, ":join play.example.net", ":wait 500", "/ah", "Balance: $1,050.00");

        assertTrue(run.output.contains("[MoneyTracker] Client Initialized."), run.output);
        assertTrue(run.output.contains("> /ah\n"), run.output);
        assertTrue(run.output.contains("> /bal\n"), run.output);
        assertFalse(run.output.contains("[chat] Balance"), run.output);
        assertEquals(1050.0, run.server().get("lastKnownBalance").getAsDouble());
    }
}
