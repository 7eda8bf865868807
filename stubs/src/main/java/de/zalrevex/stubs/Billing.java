// Stand-in for the app store's in-app billing (product details and purchases), which can't be had here.
// The product details come from the file stubs/data/produkte.txt (one line "sku;title;text;price"),
// answered for the SKUs the app asks for. There is no store to pay at, so every purchase is answered
// unpaid. Only test code may put another answer in place (the field is package-private).
package de.zalrevex.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Billing {

    static Billing instance = new Billing();

    static File data = new File("stubs/data/produkte.txt");

    public static Billing get() {
        return instance;
    }

    /** The details {sku, title, text, price} of those SKUs the store knows, in the order of the file. */
    public List<String[]> getSkuDetails(List<String> skus) {
        List<String[]> result = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(";");
                if (!line.startsWith("#") && f.length == 4 && skus.contains(f[0])) {
                    result.add(f);
                }
            }
        } catch (IOException e) {
            // no store data: no products
        }
        return result;
    }

    /** Buys the SKU; true only when it is paid. */
    public boolean purchase(String sku) {
        return false;
    }
}
