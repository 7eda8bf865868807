/*
 * Declares one callback that receives a package name and an integer return code.
 */
package de.zalrevex.dienstplanapp.apihelper;

public interface OnInstalledPackaged {

	void packageInstalled(String packageName, int returnCode);

}
