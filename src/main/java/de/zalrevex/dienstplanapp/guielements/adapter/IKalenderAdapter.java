/*
 * Declares buildArray, returning an array of MyKalenderBaseItem.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

public interface IKalenderAdapter {
	public MyKalenderBaseItem[] buildArray();
}
