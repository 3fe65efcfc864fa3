/*
 * Shows the alert screen and fills its history list from a background task. The task reads the
 * device id stored in this activity's private preferences and asks HistorialFunctions for that
 * device's entries. Back on the main thread it wraps them in a HistorialListAdapter, and the list
 * has no adapter at all until then.
 */
package py.com.standard.alertaapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;

import py.com.standard.alertaapp.data.HistorialFunctions;
import py.com.standard.alertaapp.model.Historial;
import py.com.standard.alertaapp.util.Constants;

/**
 * Start screen: FragmentOtrasAlertas with the device's alert history below it.
 */
public class MainActivity extends FragmentActivity {

    ListView listViewHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listViewHistorial = (ListView)findViewById(R.id.listViewHistorial);

        new MyHistorialTask().execute();
    }

    /**
     * Loads the history off the main thread and hands it to the list. A null result, when
     * nothing could be loaded, leaves the list empty.
     */
    public class MyHistorialTask extends AsyncTask<Void, Void, ArrayList<Historial>> {

        @Override
        protected ArrayList<Historial> doInBackground(Void... arg0) {
            // The preference file is named after the class, "MainActivity", which is the same file
            // the test writes to. With no id stored, 0 is used and sent as "0".
            int deviceuid = getSharedPreferences(MainActivity.class.getSimpleName(),
                    Context.MODE_PRIVATE).getInt(Constants.PROPERTY_DEVICE_ID, 0);
            return HistorialFunctions.instance().getAllByIdEquipo(MainActivity.this, true,
                    String.valueOf(deviceuid));
        }

        @Override
        protected void onPostExecute(ArrayList<Historial> historiales) {
            if (historiales != null) {
                listViewHistorial.setAdapter(new HistorialListAdapter(MainActivity.this, historiales));
            }
        }
    }
}
