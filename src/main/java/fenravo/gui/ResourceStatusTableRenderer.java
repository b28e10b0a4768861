/*
 * Renders a table cell as "Installed" in green for Boolean.TRUE and as "Missing resource" in red
 * for anything else, including null.
 */
package fenravo.gui;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

/** Displays a compact table status without colour being the only signal. */
final class ResourceStatusTableRenderer extends DefaultTableCellRenderer {
    @Override protected void setValue(Object value) {
        boolean available = Boolean.TRUE.equals(value);
        setText(available ? "Installed" : "Missing resource");
        setForeground(available ? new Color(20, 110, 55) : new Color(170, 35, 35));
    }
}
