/*
 * Menu entry whose equality needs matching group and priority plus the very same label reference;
 * a null label never compares equal, and index is ignored.
 */
package javax.microedition.lcdui;

public final class MenuItem {
    private int priority;
    public String label;
    private int group;
    public int index;

    public final boolean equals(Object other) {
        if (other != null && other instanceof MenuItem) {
            MenuItem item;
            return (item = (MenuItem) other).group == this.group && item.priority == this.priority && item.label != null && item.label == this.label;
        } else {
            return false;
        }
    }

}
