// Stand-in for sp_core's Currency (1 gold = 100 silver = 10,000 bronze).
package dev.ralvifen.spcore.api.economy;

public final class Currency {
    public record Amount(long gold, int silver, int bronze) {}

    /** Splits the absolute amount in bronze into gold, silver and bronze. */
    public static Amount split(long bronze) {
        long n = Math.abs(bronze);
        return new Amount(n / 10_000, (int) (n / 100 % 100), (int) (n % 100));
    }

    /** For example 1,234,567 gives "123 Gold 45 Silver 67 Bronze"; zero units are left out. */
    public static String format(long bronze) {
        Amount a = split(bronze);
        String s = (a.gold() > 0 ? a.gold() + " Gold " : "") + (a.silver() > 0 ? a.silver() + " Silver " : "")
                + (a.bronze() > 0 || bronze == 0 ? a.bronze() + " Bronze" : "");
        return (bronze < 0 ? "-" : "") + s.trim();
    }

    private Currency() {}
}
