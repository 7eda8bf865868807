package de.zalrevex.dienstplanapp.logik.promille;

/**
 * One drink of the blood-alcohol estimate. ml and proz stay 0 while not entered; toString is the
 * list text and the value by which a drink is deleted.
 */
public class JDrink {
	public int ml = 0;
	public double proz = 0;
	public int anzahl = 1;

	@Override
	public String toString() {
		return anzahl + " x " + ml + " ml (" + proz + " %)";
	}
}
