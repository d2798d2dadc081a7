import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class GaugeForm extends Form {

    public GaugeForm(String title) {
	super(title);
	// Non-interactive gauge of indefinite range that runs by itself, used as a wait screen.
	append(new Gauge("Ждите:",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
    }
}
