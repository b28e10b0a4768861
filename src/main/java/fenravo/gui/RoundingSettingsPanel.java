/*
 * A button and a summary label let the user choose one of two CloudCoverRounding modes for each of
 * three fields. The three fields hold the current modes, and setModes updates them together with
 * the label. edit opens a modal OK/Cancel dialog whose checkboxes are prefilled from the current
 * modes, applies the choices only on OK, and then runs the registered onChange callback.
 */
package fenravo.gui;

import fenravo.morphing.CloudCoverRounding;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Advanced rounding settings for total sky cover, opaque sky cover and wind speed. The summary says
 * exactly which fields use the experimental monthly-balanced rounding; the others use hourly-nearest.
 */
final class RoundingSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private CloudCoverRounding total = CloudCoverRounding.HOURLY_NEAREST;
    private CloudCoverRounding opaque = CloudCoverRounding.HOURLY_NEAREST;
    private CloudCoverRounding wind = CloudCoverRounding.HOURLY_NEAREST;
    /**
     * The label starts from the default modes, so it shows the all-hourly text until setModes is
     * called.
     */
    private final JLabel selected = new JLabel(summary(total,opaque,wind));
    /**
     * There is one optional listener, replaced on each call to onChange and possibly null, and it
     * is not serialized.
     */
    private transient Runnable onChange;

    RoundingSettingsPanel(){
        super(new FlowLayout(FlowLayout.LEADING,6,0));
        JButton open=new JButton("Rounding settings…");
        open.setName("advanced.rounding.open");
        open.addActionListener(e->edit());
        add(open);
        add(selected);
    }

    CloudCoverRounding total(){return total;}
    CloudCoverRounding opaque(){return opaque;}
    CloudCoverRounding wind(){return wind;}
    void onChange(Runnable r){onChange=r;}

    /**
     * Going through this method keeps the label in step with the fields. It does not run onChange,
     * so restoring modes from code notifies no one.
     */
    void setModes(CloudCoverRounding t,CloudCoverRounding o,CloudCoverRounding w){
        total=t;opaque=o;wind=w;selected.setText(summary(total,opaque,wind));
    }

    /**
     * Names are listed in the fixed order total, opaque, wind. Example: total and wind balanced
     * gives "Monthly-balanced for total sky cover and wind speed".
     */
    static String summary(CloudCoverRounding t,CloudCoverRounding o,CloudCoverRounding w){
        ArrayList<String> balanced=new ArrayList<>();
        if(t==CloudCoverRounding.MONTHLY_BALANCED)balanced.add("total sky cover");
        if(o==CloudCoverRounding.MONTHLY_BALANCED)balanced.add("opaque sky cover");
        if(w==CloudCoverRounding.MONTHLY_BALANCED)balanced.add("wind speed");
        return switch(balanced.size()){
            case 0->"Hourly-nearest for all three fields";
            case 1->"Monthly-balanced for "+balanced.get(0)+" only";
            case 2->"Monthly-balanced for "+String.join(" and ",balanced);
            default->"Monthly-balanced for all three fields";
        };
    }

    private void edit(){
        // A box is checked only for MONTHLY_BALANCED. Any other mode shows unchecked and becomes
        // HOURLY_NEAREST if the user presses OK.
        JCheckBox cbTotal=new JCheckBox("Total sky cover",total==CloudCoverRounding.MONTHLY_BALANCED);
        JCheckBox cbOpaque=new JCheckBox("Opaque sky cover",opaque==CloudCoverRounding.MONTHLY_BALANCED);
        JCheckBox cbWind=new JCheckBox("Wind speed",wind==CloudCoverRounding.MONTHLY_BALANCED);
        Object[] form={"Use monthly-balanced rounding for (experimental)",cbTotal,cbOpaque,cbWind,
            "Unchecked fields use hourly-nearest rounding."};
        // Cancel or closing the dialog leaves all modes unchanged and skips the callback.
        if(JOptionPane.showConfirmDialog(this,form,"Rounding settings",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)
                ==JOptionPane.OK_OPTION){
            setModes(
                cbTotal.isSelected()?CloudCoverRounding.MONTHLY_BALANCED:CloudCoverRounding.HOURLY_NEAREST,
                cbOpaque.isSelected()?CloudCoverRounding.MONTHLY_BALANCED:CloudCoverRounding.HOURLY_NEAREST,
                cbWind.isSelected()?CloudCoverRounding.MONTHLY_BALANCED:CloudCoverRounding.HOURLY_NEAREST);
            // The callback runs after setModes, so a listener reading the getters sees the new
            // modes.
            if(onChange!=null)onChange.run();
        }
    }
}
