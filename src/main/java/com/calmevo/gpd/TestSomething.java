/*
 * Runs UpdateConfig.loadFromXml on the first argument's path, passing false.
 */
package com.calmevo.gpd;

import java.nio.file.Paths;

public class TestSomething {
	public static void main(String[] args) {
		UpdateConfig.loadFromXml(Paths.get(args[0]), false);
	}
}
