/*
 * Callback SBTab makes with the tab that a click newly shows.
 */
package priletec.common;

public interface SBTabActionListener {
	
	public void changeTab(SBTabContent tc);

}
