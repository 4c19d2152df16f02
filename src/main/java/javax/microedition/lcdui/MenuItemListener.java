/*
 * Callback that is handed the MenuItem that was selected.
 */
package javax.microedition.lcdui;

public interface MenuItemListener {
	public void onItemSelected(MenuItem item);
}
