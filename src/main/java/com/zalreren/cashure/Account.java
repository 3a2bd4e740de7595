/*
 * Models one money pot whose balance moves through deposits, growth, draws, transfers and
 * withdrawals, while growth, withdrawn, tax and drawn build up figures for the current period
 * until resetPeriod zeroes them. Each constructed account adds itself to a registry that is held,
 * with a shared year, in a Context fetched from RequestScope. resetAll can then zero every
 * registered account's period figures, and clearAll drops the registry. Removal methods cap the
 * amount at the balance, and transfers and withdrawals reject negative amounts with an Exception.
 */
package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

public class Account {

    // Per-calculation mutable state lives in a RequestScope context rather than static fields.
    private static final class Context {
        final ArrayList<Account> accounts = new ArrayList<>();
        int year = 0;
    }

    private static Context context() {
        // The Context is created on first use in the current scope and is keyed on Account.class,
        // so the static methods and constructors share one registry and year there.
        return RequestScope.current().getOrCreate(Account.class, Context::new);
    }

    public static void setYear(int y) {
        context().year = y;
    }

    public static int getYear() {
        return context().year;
    }

    private List<Holding> holdings = List.of();

    public List<Holding> getHoldings() {
        return holdings;
    }

    public void setHoldings(List<Holding> holdings) {
        // Null becomes an empty list, and List.copyOf stores an unmodifiable list, so later edits
        // to the caller's list do not change the account; a null element makes copyOf throw.
        this.holdings = holdings == null ? List.of() : List.copyOf(holdings);
    }
    protected double balance;
    protected double growth;
    protected double withdrawn;
    protected double tax;
    protected double drawn;
    private final String name;

    protected Account(String name, double balance) {
        this.name = name;
        this.balance = balance;
        this.growth = 0.0d; // growth before tax
        this.withdrawn = 0.0d; // withdrawal before tax
        this.tax = 0.0d;
        // Because registration happens here, every subclass instance joins the list that resetAll
        // walks; accounts built after clearAll start a new set.
        context().accounts.add(this);
    }

    public void resetPeriod() {
        this.growth = 0.0d;
        this.withdrawn = 0.0d;
        this.tax = 0.0d;
        this.drawn = 0.0d;
    }

    public static void resetAll() {
        for (Account a : context().accounts) {
            a.resetPeriod();
        }
    }

    /**
     * Drop the per-calculation account registry (every account is appended to it by its constructor).
     */
    static void clearAll() {
        context().accounts.clear();
    }

    public double getBalance() {
        return balance;
    }

    public double getGrowth() {
        return growth;
    }

    public double getWithdrawn() {
        return withdrawn;
    }

    public double getTax() {
        return tax;
    }

    public double getDrawn() {
        return drawn;
    }

    public String getName() {
        return name;
    }

    /**
     * Credit a contribution and count a positive one as growth.
     */
    public double deposit(double amount) {
        balance += amount;
        // A negative amount lowers the balance but leaves growth unchanged: on a balance of 100,
        // deposit(-50) gives 50.
        if (amount > 0) {
            growth += amount;
        }
        return balance;
    }

    public double grow(double rate) throws Exception {
        double g = balance * rate;
        if (g != 0) {
            balance += g;
            growth += g;
        }
        return 0;
    }

    /** Apply a growth rate to the balance and return the growth. */
    final double accrue(double rate) {
        double g = balance * rate;
        if (g != 0) {
            balance += g;
            growth += g;
        }
        return g;
    }

    // Takes an amount off the pot, tracked as drawn rather than withdrawn.
    public double draw(double amount) {
        if (!(amount > 0)) {
            return 0;
        }
        // Takes at most what is there, and nothing when the balance is negative: balance 80 with
        // draw(100) gives 80. A zero or NaN amount already returned 0 above.
        double got = Math.min(amount, Math.max(0, balance));
        balance -= got;
        growth -= got;
        drawn += got;
        return got;
    }

    public double transferOut(double out) throws Exception {
        if (out < 0) {
            throw new Exception("Cannot transfer a negative amount");
        }
        // Capping means asking for 150 from a balance of 100 moves only 100.
        if (out > balance) {
            out = balance;
        }
        balance -= out;
        return out;
    }

    public double transferIn(double in) throws Exception {
        if (in < 0) {
            throw new Exception("Cannot transfer a negative amount");
        }
        balance += in;
        return balance;
    }

    public double withdraw(double amount) throws Exception {
        if (amount < 0) {
            throw new Exception("Cannot withdraw a negative amount");
        }

        if (amount > balance) {
            amount = balance;
        }
        withdrawn += amount;
        balance -= amount;
        return amount;
    }

    protected double withdrawAmount(double amount) throws Exception {
        double acc = withdraw(amount);
        double wdraw = acc;
        // Repeats until the total reaches the amount or a withdraw call returns 0 because the
        // balance is used up.
        while (acc < amount && wdraw > 0) {
            wdraw = withdraw(amount - acc);
            acc += wdraw;
        }
        return acc;
    }

    @Override
    public String toString() {
        // The last figure is tax as a whole percent of withdrawn: tax 20 on 100 withdrawn prints
        // 20. Zero withdrawn prints 0, which avoids dividing by zero.
        return name + ": " + (int) balance + " (pre tax growth: " + (int) growth + ", pre tax withdrawn: " + (int) withdrawn + ", tax incurred: " + (int) tax + " " + (withdrawn == 0 ? 0 : (int) ((tax / withdrawn) * 100)) + "%)";
    }


}
