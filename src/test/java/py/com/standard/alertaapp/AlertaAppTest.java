/*
 * Robolectric tests that start MainActivity, press its alert buttons with synthetic touches while
 * advancing the main looper's clock, and check labels, backgrounds, progress bars and the history
 * list. Tests that need a server launch stubs/AlarmCenter.java as a separate JVM. startCenter
 * returns once that process prints its ready line and leaves a daemon thread copying its "Alert: "
 * lines into alerts, which waitForAlerts polls. storeDevice seeds device id 15 and account "7"
 * before every test, which is why alerts read "15|7|tipo|silencioso". stopCenter ends the process
 * after every test.
 */
package py.com.standard.alertaapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import py.com.standard.alertaapp.util.Constants;

/** The app as it starts from MainActivity, against the alarm center stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AlertaAppTest {

    /**
     * Label text a button shows after an alert could not be sent, as seen when no center runs.
     */
    static final String ERROR = "Error de conexion. Mantenga presionado el boton de alerta por 2 segundos";

    /**
     * Null in tests that never start a center; stopCenter checks for that.
     */
    private Process center;
    /**
     * Synchronized because the reader thread adds lines while the test thread reads size and
     * entries.
     */
    private final List<String> alerts = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void storeDevice() {
        // The file name matches MainActivity's getSimpleName() lookup. commit() stores the values
        // synchronously, before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putInt(Constants.PROPERTY_DEVICE_ID, 15)
                .putString(Constants.PROPERTY_CUENTASIS_ID, "7").commit();
    }

    @After
    public void stopCenter() throws Exception {
        if (center != null) {
            // waitFor makes sure the process has exited and released its ports before the next
            // test starts another center.
            center.destroy();
            center.waitFor();
        }
    }

    @Test
    public void startShowsAlertScreenAndLoadsHistory() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.buttonEnviarAlertaSoporte).isShown());
        assertTrue(activity.findViewById(R.id.buttonEnviarAlertaPatrulla).isShown());
        // Both bars start empty, before any touch.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBarSoporte)).getProgress());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBarPatrulla)).getProgress());
        assertEquals("Soporte", text(activity, R.id.textViewEnviarAlertaSoporte));
        assertEquals("Patrulla", text(activity, R.id.textViewEnviarAlertaPatrulla));
        loadedHistory(activity);
    }

    @Test
    public void releasingEarlyEmptiesTheBarAndSendsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.buttonEnviarAlertaSoporte);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBarSoporte);

        touch(button, MotionEvent.ACTION_DOWN);
        // Half of the 2 s countdown: 1000 / 2000 of a bar that ends at 100 is 50, and the
        // tolerance of 1 allows for tick rounding.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("bar at " + bar.getProgress(), Math.abs(bar.getProgress() - 50) <= 1);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(0, bar.getProgress());

        // A touch that a parent view takes over ends in ACTION_CANCEL, which counts as a release.
        int[][] buttonsAndBars = {{R.id.buttonEnviarAlertaSoporte, R.id.progressBarSoporte},
                {R.id.buttonEnviarAlertaPatrulla, R.id.progressBarPatrulla}};
        // Each button is checked separately, so both bars must reset on cancel.
        for (int[] ids : buttonsAndBars) {
            touch(activity.findViewById(ids[0]), MotionEvent.ACTION_DOWN);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
            touch(activity.findViewById(ids[0]), MotionEvent.ACTION_CANCEL);
            assertEquals(0, ((ProgressBar) activity.findViewById(ids[1])).getProgress());
        }

        // This runs well past the moment any countdown would have ended, and unchanged labels show
        // that no send was started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Soporte", text(activity, R.id.textViewEnviarAlertaSoporte));
        assertEquals("Patrulla", text(activity, R.id.textViewEnviarAlertaPatrulla));
    }

    @Test
    public void withoutCenterNothingIsListedAndAHoldRetriesAfterTheError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a center the history still loads, as an adapter with no rows.
        assertEquals(0, loadedHistory(activity).getAdapter().getCount());

        hold(activity, R.id.buttonEnviarAlertaPatrulla);
        waitForText(activity, R.id.textViewEnviarAlertaPatrulla, ERROR);
        // After the failure the button keeps the plain background rather than the green one.
        assertEquals(R.drawable.round_button, background(activity, R.id.buttonEnviarAlertaPatrulla));

        startCenter();
        // A second hold, once the center is up, succeeds, so the earlier failure does not block
        // later sends.
        hold(activity, R.id.buttonEnviarAlertaPatrulla);
        waitForText(activity, R.id.textViewEnviarAlertaPatrulla, "Alerta recibida");
    }

    @Test
    public void soporteAlertReachesCenterOnce() throws Exception {
        startCenter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        hold(activity, R.id.buttonEnviarAlertaSoporte);
        waitForText(activity, R.id.textViewEnviarAlertaSoporte, "Alerta recibida");
        assertEquals(R.drawable.round_button_green, background(activity, R.id.buttonEnviarAlertaSoporte));
        waitForAlerts(1);
        // The fields are device id 15, account 7, tipo 2 for Soporte, and silencioso 0.
        assertEquals("Alert: 15|7|2|0", alerts.get(0));

        hold(activity, R.id.buttonEnviarAlertaSoporte);
        assertEquals("Alerta recibida", text(activity, R.id.textViewEnviarAlertaSoporte));
        // Real time for any second send to reach the center; the count must still be 1, so a hold
        // after success sends nothing.
        Thread.sleep(500);
        assertEquals(1, alerts.size());
    }

    @Test
    public void patrullaAndSoporteAlertsShowInHistoryOfNextStart() throws Exception {
        startCenter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        hold(activity, R.id.buttonEnviarAlertaSoporte);
        waitForText(activity, R.id.textViewEnviarAlertaSoporte, "Alerta recibida");
        hold(activity, R.id.buttonEnviarAlertaPatrulla);
        waitForText(activity, R.id.textViewEnviarAlertaPatrulla, "Alerta recibida");
        assertEquals(R.drawable.round_button_green, background(activity, R.id.buttonEnviarAlertaPatrulla));
        waitForAlerts(2);
        // Patrulla is sent as tipo 3.
        assertEquals("Alert: 15|7|3|0", alerts.get(1));

        // A fresh start loads the history from the center's web service, oldest first, so row 0 is
        // Soporte and row 1 is Patrulla.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loadedHistory(next);
        assertEquals(2, list.getAdapter().getCount());
        int[] icons = {R.drawable.toolblack, R.drawable.policeblack};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("7", ((TextView) row.findViewById(R.id.textViewNroCuenta)).getText().toString());
            ImageView icon = (ImageView) row.findViewById(R.id.imageViewTipoAlerta);
            // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
            // compared with R.drawable ids.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void alertsHeldJustBeforeLeavingTheScreenStillReachTheCenter() throws Exception {
        startCenter();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        hold(activity, R.id.buttonEnviarAlertaSoporte);
        hold(activity, R.id.buttonEnviarAlertaPatrulla);
        // The activity is torn down right after both holds; the sends must still complete and
        // update its views.
        controller.pause().stop().destroy();

        waitForAlerts(2);
        waitForText(activity, R.id.textViewEnviarAlertaSoporte, "Alerta recibida");
        waitForText(activity, R.id.textViewEnviarAlertaPatrulla, "Alerta recibida");
    }

    private void startCenter() throws Exception {
        // Runs the server as a single-file source program on the JDK running the tests. The
        // relative path needs the project root as working directory.
        center = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AlarmCenter.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(center.getInputStream()));
        String line;
        // Earlier lines are echoed to the test log. A null line means the process exited before
        // becoming ready.
        while ((line = out.readLine()) != null && !line.startsWith("AlarmCenter listening")) {
            System.out.println(line);
        }
        if (line == null) {
            fail("the alarm center stand-in did not start");
        }
        // Keeps draining the process output so it never stalls on a full pipe, and records only
        // alert lines.
        Thread reader = new Thread(() -> {
            try {
                for (String next; (next = out.readLine()) != null; ) {
                    if (next.startsWith("Alert: ")) {
                        alerts.add(next);
                    }
                }
            } catch (Exception ignored) {
                // the center was stopped
            }
        });
        // A daemon thread so it cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Holds the button past the 2 s countdown, then lifts the finger. */
    private static void hold(MainActivity activity, int buttonId) {
        View button = activity.findViewById(buttonId);
        touch(button, MotionEvent.ACTION_DOWN);
        // 100 ms past the countdown, so the send has been triggered before the finger is lifted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(button, MotionEvent.ACTION_UP);
    }

    private static void touch(View button, int action) {
        // Down time, event time, coordinates and meta state are all 0; only the action matters
        // here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Waits until MainActivity has handed the loaded history to its list. */
    private static ListView loadedHistory(MainActivity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listViewHistorial);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static void waitForText(MainActivity activity, int id, String expected) throws Exception {
        waitUntil(() -> expected.equals(text(activity, id)));
    }

    private void waitForAlerts(int count) throws Exception {
        waitUntil(() -> alerts.size() >= count);
    }

    /** Runs the main looper while background work finishes, for up to 15 s. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, since the conditions depend on real threads and
        // sockets.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // The sleep gives background threads time to work, and idle() then runs whatever they
            // posted to the paused main looper, such as onPostExecute. Without idle() those
            // results would never be delivered.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
