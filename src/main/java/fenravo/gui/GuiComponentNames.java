/*
 * Gives Swing components the stable dotted names that code finds them by with getName. name sets
 * the name and hands the component back, so a component can be built and named in one expression.
 * id derives a name from a kind and a visible title: both are lower-cased and every run of other
 * characters than letters and digits becomes one dot, so "Climate scenarios.ssp126" under the
 * kind "check" gives "check.climate.scenarios.ssp126".
 */
package fenravo.gui;

import java.awt.Component;
import java.util.Locale;

/** Static helpers only. */
final class GuiComponentNames {
    private GuiComponentNames() {}

    static <T extends Component> T name(T component, String name) {
        component.setName(name);
        return component;
    }

    static String id(String kind, String title) {
        String text = (kind + "." + title).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".");
        // Leading or trailing punctuation in a title would otherwise leave a dot at either end.
        return text.replaceAll("^\\.+|\\.+$", "");
    }
}
