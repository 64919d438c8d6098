/*
 * An owned AWT window whose refresh method does nothing.
 */
import java.awt.Frame;
import java.awt.Window;

public final class PlaceholderWindow extends Window {

    PlaceholderWindow(Frame owner) {
        super(owner);
    }

    public final void refresh() {
    }
}
