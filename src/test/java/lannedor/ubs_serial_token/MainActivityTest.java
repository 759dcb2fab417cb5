/*
 * Robolectric tests of MainActivity, each opening a fresh activity, sometimes after attaching the
 * adapter through Pl2303Adapter. Text is typed into the fields and the buttons are clicked, then
 * the bytes the adapter received are compared with the expected frames, and the saved preferences
 * and the latest toast are checked. The write helper runs the app's sender executor to completion,
 * which every byte check relies on. Board replies arrive on background reader threads, so their
 * effect is polled for rather than read at once.
 */
package lannedor.ubs_serial_token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl2303.Pl2303Adapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * FIELDS and KEYS are parallel: the view at index i is saved under the preference key at the
     * same index.
     */
    private static final int[] FIELDS = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5};
    private static final String[] KEYS = {MainActivity.name, MainActivity.place, MainActivity.phone, MainActivity.label,
            MainActivity.msg};

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    private static MainActivity openWithAdapter() {
        Pl2303Adapter.attach(1659, 8963);
        return open();
    }

    private static SharedPreferences preferences(MainActivity activity) {
        return activity.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Sets the box, clicks Write, then drains the activity's sender executor so that everything it
     * sent and posted has finished before the caller asserts.
     */
    private static void write(MainActivity activity, boolean dateAndTimeOnly) throws InterruptedException {
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(dateAndTimeOnly);
        long clicked = System.currentTimeMillis();
        activity.findViewById(R.id.btnWrite).performClick();
        // The click must return within a second, so the sending has to run on the sender, not on
        // the main thread.
        assertTrue("Write held the screen", System.currentTimeMillis() - clicked < 1000);
        activity.sender.shutdown();
        // Idling the main looper while waiting lets work the sender posts back to the main thread
        // run instead of stalling.
        while (!activity.sender.awaitTermination(50, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the sender posted just before it ended, such as the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the time is in HH:mm:ss form and builds the expected date-time frame; its length 17
     * is 8 for dd/MM/yy, one space and 8 for the time.
     */
    private static String dateTimeFrame(MainActivity activity) {
        String time = text(activity, R.id.editText7);
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
        return "@7*1*17*" + text(activity, R.id.editText6) + " " + time + "$\r\n";
    }

    @Test
    public void opensWithTheSavedOrDefaultFieldsTheTokensAndTheAdapter() {
        MainActivity activity = openWithAdapter();
        String[] defaults = {"EXAMPLE INSTRUMENTS", "SAMPLETOWN-000000", "PH:0000-0000000", "TOKEN NO-0", "Have a Good Day"};
        SharedPreferences.Editor saved = preferences(activity).edit();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(defaults[i], text(activity, FIELDS[i]));
            saved.putString(KEYS[i], "saved " + i);
        }
        assertEquals(new SimpleDateFormat("dd/MM/yy").format(new Date()), text(activity, R.id.editText6));
        dateTimeFrame(activity);
        assertEquals(9, activity.token_spinner.getCount());
        assertEquals("9", activity.token_spinner.getItemAtPosition(8));
        assertNotNull(activity.connection);

        // The values are committed only after the default checks, then a second activity must load
        // them instead of the defaults.
        saved.commit();
        activity = open();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals("saved " + i, text(activity, FIELDS[i]));
        }
    }

    @Test
    public void writeSendsEveryFieldThenSavesThem() throws Exception {
        MainActivity activity = openWithAdapter();
        String[] typed = {" ACME ", "TOWN", "123", "TOKEN NO-5", "10% off today"};
        for (int i = 0; i < FIELDS.length; i++) {
            type(activity, FIELDS[i], typed[i]);
        }
        type(activity, R.id.editText7, "");
        activity.token_spinner.setSelection(4);
        write(activity, false);

        // Each field is trimmed and sent as @index*n*length*text$ with a CRLF, where length has
        // two digits: " ACME " becomes ACME, 04. The first three frames are sent twice. Spinner
        // position 4 gives item "5", whose frame has length 01.
        assertEquals("@1*2*04*ACME$\r\n@1*2*04*ACME$\r\n@2*1*04*TOWN$\r\n@2*1*04*TOWN$\r\n@3*1*03*123$\r\n@3*1*03*123$\r\n"
                + "@4*2*10*TOKEN NO-5$\r\n@5*0*01*5$\r\n@6*1*13*10% off today$\r\n" + dateTimeFrame(activity),
                Pl2303Adapter.received(activity.connection));
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(typed[i], preferences(activity).getString(KEYS[i], null));
        }
        assertEquals("Token information updated successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeWithTheBoxCheckedSendsOnlyTheDateAndTimeInTwentyFourHours() throws Exception {
        // Milliseconds since UTC midnight set an offset that makes local time the nearest
        // midnight. At 03:00 UTC the offset is minus 3 hours; at 20:00 it is plus 4 hours. Either
        // way the hour must read 00, not 12.
        long sinceMidnight = System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (sinceMidnight < 43200000L ? -sinceMidnight : 86400000L - sinceMidnight),
                "just after midnight"));
        try {
            MainActivity activity = openWithAdapter();
            assertTrue(text(activity, R.id.editText7).startsWith("00:"));
            type(activity, R.id.editText1, "NOT SAVED");
            type(activity, R.id.editText7, "");
            write(activity, true);

            assertTrue(text(activity, R.id.editText7).startsWith("00:"));
            assertEquals(dateTimeFrame(activity), Pl2303Adapter.received(activity.connection));
            // With the box checked the typed name is not saved, so the preferences stay empty.
            assertTrue(preferences(activity).getAll().isEmpty());
            assertEquals("Date&time updated successfully", ShadowToast.getTextOfLatestToast());
        } finally {
            // Null restores the default time zone for later tests.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void writeWithNoDeviceOrOnlyARootHubSendsNothing() throws Exception {
        // With no adapter, Write must neither throw nor send.
        MainActivity activity = open();
        write(activity, false);
        // Ids other than 1659 and 8963 must leave the activity with no connection.
        Pl2303Adapter.attach(7531, 2);
        activity = open();
        assertNull(activity.connection);
        write(activity, true);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void replyStartingWithOkMarksTheBoardConnected() throws Exception {
        MainActivity activity = openWithAdapter();
        write(activity, true);

        Pl2303Adapter.reply(activity.connection, "OK\r\n");
        awaitBoard(activity, true);
        assertEquals("OK\r\n", activity.data_recived);
        Pl2303Adapter.reply(activity.connection, "ERROR\r\n");
        awaitBoard(activity, false);
        assertEquals("ERROR\r\n", activity.data_recived);
    }

    /**
     * Polls up to 100 times, 50 ms apart (5 seconds), because replies reach the activity on
     * background threads.
     */
    private static void awaitBoard(MainActivity activity, boolean connected) throws InterruptedException {
        for (int i = 0; i < 100 && activity.DB9_CONNECTION != connected; i++) {
            Thread.sleep(50);
        }
        assertEquals(connected, activity.DB9_CONNECTION);
    }

    @Test
    public void clearEmptiesAllButTheLabelAndMessage() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnClear).performClick();
        for (int id : new int[] {R.id.editText6, R.id.editText7, R.id.editText1, R.id.editText2, R.id.editText3}) {
            assertEquals("", text(activity, id));
        }
        assertEquals("TOKEN NO-0", text(activity, R.id.editText4));
        assertEquals("Have a Good Day", text(activity, R.id.editText5));
    }

    @Test
    public void exitEndsTheProcessWithStatusZero() {
        MainActivity activity = open();
        // This manager allows every permission but turns an exit into an exception that carries
        // its status, so the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.btnExit).performClick();
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager lets later tests exit normally.
            System.setSecurityManager(null);
        }
    }
}
