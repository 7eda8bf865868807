// Test only: puts a billing answer "paid" in place of the stand-in's "unpaid", for the test of the paid branch.
package de.zalrevex.stubs;

public class BillingBezahlt extends Billing {

    @Override
    public boolean purchase(String sku) {
        return true;
    }

    public static void ein() {
        instance = new BillingBezahlt();
    }

    public static void aus() {
        instance = new Billing();
    }
}
