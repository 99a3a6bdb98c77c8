package com.calmevo.gpd;

import java.util.List;

/**
 * A screen shown over a list of treatments and the chosen treatment fields.
 */
public interface AnalysisScreen {
	
	/**
	 * displays the screen with the supplied treatments
	 * @return
	 * true if screen completed successfully,
	 * false if not
	 */
	boolean displayScreen(List<Treatment> treatmentList, List<String> treatmentFields);
	
	String getScreenName();
	
	/**
	 * checks if changes have been made to the treatments
	 */
	boolean dataModified();
	
	/**
	 * singleton empty screen (fails immediately)
	 *
	 */
	static class NullScreen implements AnalysisScreen {
		/**
		 * Created lazily on first request and shared from then on.
		 */
		private static AnalysisScreen nullScreen;

		@Override
		public boolean displayScreen(List<Treatment> treatmentList, List<String> treatmentFields) {
			// Always reports failure, so callers treat this screen as not completed.
			return false;
		}

		@Override
		public String getScreenName() {
			return "(null screen)";
		}
		
		public static AnalysisScreen getNullScreen() {
			if (nullScreen == null) {
				nullScreen = new NullScreen();
			}
			return nullScreen;
		}

		@Override
		public boolean dataModified() {
			return false;
		}
	}
}
