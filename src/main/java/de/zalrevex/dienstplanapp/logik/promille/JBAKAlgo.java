package de.zalrevex.dienstplanapp.logik.promille;

import android.text.format.DateUtils;

import java.util.ArrayList;

/**
 * Blood-alcohol estimate after Watson (body water from age, height, weight and sex) and after
 * Widmark (weight and sex only). sex: 1 = female, 2 = male. mahlzeit 0 to 2 (none to large meal)
 * raises the resorption deficit from 10 % to 30 %. abbau is the elimination in per mille per hour.
 */
public class JBAKAlgo {

	/** Grams of pure alcohol: volume x percent x density of ethanol (0.8 g/ml). */
	public static int getGrammFromDrinks(ArrayList<JDrink> drinks) {
		double gramm = 0;
		for (JDrink d : drinks) {
			gramm += d.anzahl * d.ml * d.proz / 100.0 * 0.8;
		}
		return (int) Math.round(gramm);
	}

	public static double getPromilleWatson(int age, int size, int weight, int sex, int gramm, double mahlzeit, int hourBegin, int hourEnd, double abbau) {
		double tbw;
		if (sex == 2) {
			tbw = 2.447 - 0.09516 * age + 0.1074 * size + 0.3362 * weight;
		} else {
			tbw = -2.097 + 0.1069 * size + 0.2466 * weight;
		}
		return abziehen(0.8 * getResorbiert(gramm, mahlzeit) / (1.055 * tbw), hourBegin, hourEnd, abbau);
	}

	public static double getPromilleWitmark(int weight, int sex, int gramm, double mahlzeit, int hourBegin, int hourEnd, double abbau) {
		double r = sex == 2 ? 0.68 : 0.55;
		return abziehen(getResorbiert(gramm, mahlzeit) / (weight * r), hourBegin, hourEnd, abbau);
	}

	/** Time at which 0.0 per mille is reached, counted from start. The meal is already in the value. */
	public static long getClear(double promille, long start, double mahlzeit, double abbau) {
		return start + Math.round(promille / abbau * DateUtils.HOUR_IN_MILLIS);
	}

	private static double getResorbiert(int gramm, double mahlzeit) {
		return gramm * (1 - (0.1 + 0.1 * mahlzeit));
	}

	/** Elimination over the drinking time; an end before the begin lies after midnight. */
	private static double abziehen(double promille, int hourBegin, int hourEnd, double abbau) {
		int stunden = hourEnd - hourBegin;
		if (stunden < 0) {
			stunden += 24;
		}
		return Math.max(0, promille - stunden * abbau);
	}
}
