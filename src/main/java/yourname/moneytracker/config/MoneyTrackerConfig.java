/*
 * Holds the mod's saved settings and per-server records, which AutoConfig saves and loads through
 * its Gson serializer and get() returns. serverTransactions maps a string key to one server's
 * transaction logs, pending auction listings and last known balance. After each load,
 * validatePostLoad fills in null collections and trims both transaction logs to maxLogSize with
 * pruneList, which drops entries from the front of each list.
 */
package yourname.moneytracker.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.class_1269;

@Config(name = "moneytracker")
public class MoneyTrackerConfig implements ConfigData {

    /**
     * Hidden from the config screen but still saved with the other fields.
     */
    @ConfigEntry.Gui.Excluded
    public Map<String, ServerData> serverTransactions = new HashMap<>();

    /**
     * A value of 0 turns off trimming, both in validatePostLoad and in pruneList.
     */
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10000)
    public int maxLogSize = 1000;

    @ConfigEntry.BoundedDiscrete(min = 100, max = 10000)
    public int sellAllBatchTimeMs = 1000;

    @ConfigEntry.Gui.Tooltip
    public boolean checkAhHistoryOnLogin = true;

    /**
     * validatePostLoad also clamps values loaded from file into 1..10.
     */
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int maxAhHistoryPagesToCheck = 5;

    static {
        // Runs once when the class is initializes, so the config is registered before the first
        // get(). Both listeners return the same constant and do nothing else.
        AutoConfig.register(MoneyTrackerConfig.class, GsonConfigSerializer::new);
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).registerLoadListener((manager, data) -> {
            return class_1269.field_5811;
        });
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).registerSaveListener((manager, data) -> {
            return class_1269.field_5811;
        });
    }

    /**
     * Returns the holder's current instance, so changes made to it are shared by every caller.
     */
    public static MoneyTrackerConfig get() {
        return AutoConfig.getConfigHolder(MoneyTrackerConfig.class).getConfig();
    }

    @Override
    public void validatePostLoad() throws ValidationException {
        if (serverTransactions == null) {
            serverTransactions = new HashMap<>();
        }
        // With maxLogSize 0 this whole loop is skipped, so lists are neither filled in nor
        // trimmed.
        if (maxLogSize > 0) {
            for (ServerData data : serverTransactions.values()) {
                if (data != null) {
                     if (data.allTransactions == null) data.allTransactions = new ArrayList<>();
                     if (data.sellAllTransactions == null) data.sellAllTransactions = new ArrayList<>();
                     if (data.pendingAhListings == null) data.pendingAhListings = new ArrayList<>();
                     // Only the two transaction lists are trimmed; pendingAhListings keeps every
                     // entry.
                     pruneList(data.allTransactions, maxLogSize);
                     pruneList(data.sellAllTransactions, maxLogSize);
                }
            }
        }
        if (maxAhHistoryPagesToCheck < 1) maxAhHistoryPagesToCheck = 1;
        if (maxAhHistoryPagesToCheck > 10) maxAhHistoryPagesToCheck = 10;
    }

     /**
      * Removes entries from the front, so an oldest-first list loses its oldest entries. For
      * example, 1,200 entries with maxSize 1,000 lose indexes 0 to 199. A null list or a maxSize
      * of 0 or less leaves the list unchanged, and an exception from the clear is only printed to
      * stderr.
      */
     public static void pruneList(List<?> list, int maxSize) {
         if (list == null || maxSize <= 0 || list.size() <= maxSize) {
             return;
         }
         int removeCount = list.size() - maxSize;
         if (removeCount > 0) {
             try {
                 list.subList(0, removeCount).clear();
             } catch (Exception e) {
                  System.err.println("[MoneyTracker] Error pruning list: " + e.getMessage());
             }
         }
     }

    /**
     * One recorded money or point entry. SearchCommand reads its type, amount, sourceDest and
     * description to build each chat line, and timestamp is epoch milliseconds.
     */
    public static class Transaction {
        public long timestamp;
        public String type;
        public double amount;
        public String sourceDest;
        public String description;

        public Transaction() {}

        public Transaction(long timestamp, String type, double amount, String sourceDest, String description) {
            this.timestamp = timestamp;
            this.type = type;
            this.amount = amount;
            this.sourceDest = sourceDest;
            this.description = description;
        }
         @Override
         public String toString() {
            // The description is cut to 50 characters, newlines become spaces, and "..." marks a
            // cut. A null description prints "null".
            String descSnippet = description != null ? description.substring(0, Math.min(description.length(), 50)).replace("\n", " ") + (description.length() > 50 ? "..." : "") : "null";
             return String.format("[%s] %s %.2f - %s (%s)",
                                  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)),
                                  type,
                                  amount,
                                  sourceDest,
                                  descSnippet);
         }
    }

    public static class PendingListing {
        public String uniqueId;
        public String itemName;
        public double listedPrice;
        public long timestampListed;
        public int quantity;

        public PendingListing() {}

        public PendingListing(String uniqueId, String itemName, double listedPrice, long timestampListed, int quantity) {
            this.uniqueId = uniqueId;
            this.itemName = itemName;
            this.listedPrice = listedPrice;
            this.timestampListed = timestampListed;
            this.quantity = quantity;
        }

        @Override
        public String toString() {
            return String.format("PendingAH[ID:%s, Item:%s%s, Price:%.2f, Listed:%s]",
                                 uniqueId,
                                 (quantity > 1 ? quantity + "x " : ""),
                                 itemName,
                                 listedPrice,
                                 new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestampListed)));
        }
        
        /**
         * Two listings are equal when their uniqueId values are equal, including both null,
         * whatever their other fields. hashCode uses the same field, so sets and maps treat such
         * listings as duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingListing that = (PendingListing) o;
            return Objects.equals(uniqueId, that.uniqueId);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(uniqueId);
        }
    }

    public static class ServerData {
        public List<Transaction> allTransactions = new ArrayList<>();
        public List<Transaction> sellAllTransactions = new ArrayList<>();
        public List<PendingListing> pendingAhListings = new ArrayList<>();
        public double lastKnownBalance = -1.0;
    }
}
