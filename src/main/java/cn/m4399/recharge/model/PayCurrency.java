package cn.m4399.recharge.model;

/**
 * The game currency of the pay config: its name and how many units one yuan buys.
 */
public class PayCurrency {
    private final String name;
    /**
     * Units per yuan: at rate 10, 6 yuan buys 60.
     */
    private final int rate;

    public PayCurrency(String name, int rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "PayCurrency: [" + name + ", " + rate + "]";
    }
}
