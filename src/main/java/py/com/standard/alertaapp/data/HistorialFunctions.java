/*
 * Fetches a device's panic-alert history from a remote JSON service and keeps the most recent
 * result in memory for reuse. Callers get the shared object from instance() and call
 * getAllByIdEquipo. It reloads only when forzar is true and the connectivity check passes.
 * Otherwise it returns whatever the last load produced, which is null if no load has happened yet.
 * Each load sends the tag and the device id as GET parameters and maps each element of the
 * "mispanicos" array into a Historial.
 */
package py.com.standard.alertaapp.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.standard.alertaapp.model.Historial;
import py.com.standard.alertaapp.util.Constants;
import py.com.standard.alertaapp.util.JSONParser;
import py.com.standard.alertaapp.util.Util;

public class HistorialFunctions {
    ArrayList<Historial> historiales;
    /**
     * Created lazily on the first instance() call, so every caller that uses instance() sees the
     * same cached list.
     */
    private static HistorialFunctions theObject;
    private static String selectURL = Constants.HOSTING + "/alertapp/json/wsc.php";
    private Boolean loading = false;
    private JSONParser jsonParser;

    public HistorialFunctions() {
        jsonParser = new JSONParser();
    }

    public static HistorialFunctions instance() {
        if (theObject == null) {
            theObject = new HistorialFunctions();
        }
        return theObject;
    }

    public ArrayList<Historial> getAllByIdEquipo(Context context, Boolean forzar, String idEquipo) {
        // A call made while another load is marked as running skips the load and returns the
        // current list as it stands.
        if (!loading) {
            loading = true;
            try {
                if (forzar && Util.isConnectingToInternet(context.getApplicationContext())) {
                    loadAllByIdDispositivo(context, idEquipo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The flag is cleared even when the load throws, so one failed load does not block
                // later calls.
                loading = false;
            }
        }
        return historiales;
    }

    private void loadAllByIdDispositivo(Context context, String idDispositivo) {
        // The list is replaced before the request. A failed request or a success value other than
        // 1 leaves an empty list, and an error partway through the array leaves only the entries
        // added before it.
        historiales = new ArrayList<Historial>();
        JSONObject json;
        JSONArray listaHistorial;

        try {
            // Datos a enviar
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("tag", "getmispanicos"));
            params.add(new BasicNameValuePair("iddispositivo", idDispositivo));
            json = jsonParser.getJSONFromUrl(selectURL, params, "GET");

            int success = json.getInt("success");
            if (success == 1) {

                listaHistorial = json.getJSONArray("mispanicos");

                for (int i = 0; i < listaHistorial.length(); i++) {
                    JSONObject c = listaHistorial.getJSONObject(i);

                    // Each cast needs the value to be a JSON string. A missing key raises
                    // JSONException, and a number or JSON null raises ClassCastException. Both are
                    // caught below and stop the loop.
                    String id = (String) c.get("id");
                    String fecha_creacion = (String) c.get("fecha_creacion");
                    String observacion = (String) c.get("observacion");
                    String nrocuenta = (String) c.get("nrocuenta");
                    String nrotelefono = (String) c.get("nrotelefono");
                    String devicename = (String) c.get("devicename");
                    String tipo_panico_id = (String) c.get("tipo_panico_id");

                    // The arguments follow the constructor's parameter order, not the field order
                    // in Historial.
                    Historial hist = new Historial(id, fecha_creacion, nrocuenta, nrotelefono
                            , devicename, observacion, tipo_panico_id);
                    historiales.add(hist);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
