package de.zalrevex.dienstplanapp.logik.promille;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class JBAKAlgoTest {

    // 2 x 500 ml at 5 % = 40 g; without a meal 10 % are not resorbed: 36 g.
    private static int gramm() {
        JDrink bier = new JDrink();
        bier.ml = 500;
        bier.proz = 5;
        bier.anzahl = 2;
        ArrayList<JDrink> list = new ArrayList<JDrink>();
        list.add(bier);
        return JBAKAlgo.getGrammFromDrinks(list);
    }

    @Test
    public void watsonAndWidmarkByHandForEachSex() {
        assertEquals(40, gramm());
        // man, 25 years, 175 cm, 75 kg: body water 44.078 l; 0.8*36/(1.055*44.078) = 0.6193, less 2 h x 0.1
        assertEquals(0.4193, JBAKAlgo.getPromilleWatson(25, 175, 75, 2, gramm(), 0, 18, 20, 0.1), 0.0005);
        // woman, 165 cm, 60 kg: body water 30.3375 l; 0.8999 less 0.2
        assertEquals(0.6999, JBAKAlgo.getPromilleWatson(25, 165, 60, 1, gramm(), 0, 18, 20, 0.1), 0.0005);
        // Widmark: 36/(75*0.68) and 36/(60*0.55), less 0.2
        assertEquals(0.5059, JBAKAlgo.getPromilleWitmark(75, 2, gramm(), 0, 18, 20, 0.1), 0.0005);
        assertEquals(0.8909, JBAKAlgo.getPromilleWitmark(60, 1, gramm(), 0, 18, 20, 0.1), 0.0005);
        // 0.42 per mille at 0.14 per hour is clear after 3 hours
        assertEquals(3 * 3600000L, JBAKAlgo.getClear(0.42, 0, 0, 0.14));
    }

    @Test
    public void drinkingPastMidnightCountsTheHoursAcrossIt() {
        // 23 to 1 o'clock are 2 hours, as 18 to 20
        assertEquals(JBAKAlgo.getPromilleWitmark(75, 2, gramm(), 0, 18, 20, 0.1),
                JBAKAlgo.getPromilleWitmark(75, 2, gramm(), 0, 23, 1, 0.1), 1e-9);
    }
}
