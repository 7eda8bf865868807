package de.zalrevex.dienstplanapp.logik.dienstplan;

/**
 * Eine Phase (Dienst) des Dienstplans an einem Tag des Zyklus.
 * begin und ende sind Uhrzeiten als HHMM-Zahl (630 = 06:30); begin == 0 und ende == 0 bedeutet frei.
 * posInDplan ist der Tag im Zyklus (0 .. Länge-1), posInDplan % 7 == 0 ist ein Montag.
 */
public class Define_Phase {
	public String name;
	public int begin;
	public int ende;
	public int posInDplan;
}
