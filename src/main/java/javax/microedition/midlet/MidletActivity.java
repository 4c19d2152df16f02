package javax.microedition.midlet;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The activity a MIDlet runs in: keeps the screen on, shows toasts, and offers the current screen's menu items
 * (Displayable.menuItems) as the options menu, handing a chosen one to the screen's listener.
 */
public class MidletActivity extends BaseActivity {

	static boolean keepScreenOn = false;
	static Toast toast;

	/**
	 * Window flags may only change on the UI thread, so the change is posted.
	 */
	public final void setKeepScreenOn(boolean on) {
		if (on)
			runOnUiThread(new KeepScreenOnRunnable(this));
		else
			runOnUiThread(new ClearKeepScreenOnRunnable(this));
	}

	public final void showToast(String message) {
		runOnUiThread(new ShowToastRunnable(this, message));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from the current screen each time it opens. Returning false shows no
		// menu.
		menu.clear();
		Displayable current = Display.getCurrent();
		if (current == null || current.menuItems.isEmpty())
			return false;
		ArrayList items = current.menuItems;
		for (int i = 0; i < items.size(); i++) {
			javax.microedition.lcdui.MenuItem item = (javax.microedition.lcdui.MenuItem) items.get(i);
			// The item id is the item's index in menuItems; onOptionsItemSelected looks it up by
			// that index.
			menu.add(Menu.NONE, i, i, item.label);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Displayable current = Display.getCurrent();
		// An id past the list, after the screen's items have shrunk, is ignored.
		if (current == null || current.listener == null || menuItem.getItemId() >= current.menuItems.size())
			return false;
		current.listener.onItemSelected((javax.microedition.lcdui.MenuItem) current.menuItems.get(menuItem.getItemId()));
		return true;
	}
}
