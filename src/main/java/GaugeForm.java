import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class GaugeForm extends Form {

    public GaugeForm(String title) {
	super(title);
	// Non-interactive gauge with a maximum of 100, used as a wait screen.
	append(new Gauge("Ждите:",false,100,Gauge.INCREMENTAL_UPDATING));
    }
}
