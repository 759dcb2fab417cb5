package lannedor.ubs_serial_token;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl2303.Pl2303Adapter;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher would, with the stand-in
 * PL2303 adapter attached, and prints what the screen shows. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Pl2303Adapter.attach(1659, 8963);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        for (int id : new int[] {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5,
                R.id.editText6, R.id.editText7}) {
            TextView field = activity.findViewById(id);
            System.out.println(field.getHint() + ": " + field.getText());
        }
        System.out.println("Token: " + activity.token_spinner.getSelectedItem() + " of "
                + activity.token_spinner.getCount());
        CheckBox box = activity.findViewById(R.id.checkBox1);
        System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        for (int id : new int[] {R.id.btnWrite, R.id.btnClear, R.id.btnExit}) {
            System.out.println("(" + ((TextView) activity.findViewById(id)).getText() + ")");
        }
        System.out.println("USB device opened: " + (activity.connection != null));
    }
}
