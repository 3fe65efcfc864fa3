/*
 * Runs a screen with two hold-to-send alert buttons, one for support and one for patrol, each with
 * its own countdown timer, progress bar, message text and status flag. Pressing a button while its
 * status is 0 starts a two-second countdown that fills the bar, and lifting the finger early
 * cancels it and empties the bar. When the countdown ends, the button turns blue, the status
 * becomes 1 and a background task sends a pipe-separated line over a socket with the stored device
 * id, account, alert type and a fixed "0". The task then reads the whole reply. A reply equal to
 * the device id turns the button green, while any other reply or an exception restores the plain
 * button and sets the status back to 0.
 */
package py.com.standard.alertaapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import py.com.standard.alertaapp.util.Constants;
import py.com.standard.alertaapp.util.SocketHelper;

public class FragmentOtrasAlertas extends Fragment {

    ImageButton buttonConnectSoporte;
    ImageButton buttonConnectPatrulla;

    // status ninguna alerta o proseso de alerta
    private int statusSoporte;
    /**
     * 0 lets a press start the countdown. 1 is set when the countdown ends and is kept after a
     * confirmed alert, so later presses start nothing until a failed send puts it back to 0.
     */
    private int statusPatrulla;

    TextView textViewMensajePatrulla;
    TextView textViewMensajeSoporte;

    ProgressBar pbSoporte;
    ProgressBar pbPatrulla;

    /**
     * A new timer is built on each press that is accepted, and lifting the finger cancels
     * whichever timer was built last.
     */
    CountDownTimer countDownTimerSoporte;
    CountDownTimer countDownTimerPatrulla;

    /**
     * Used as the hold time passed to the timers and also as the divisor inside onTick, so the bar
     * only reaches 100 at the end when both values match.
     */
    int segundos = 2;

    /**
     * Kept so the background tasks can read preferences and post view changes with runOnUiThread.
     */
    private Activity context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_otrasalertas, container, false);
        context = getActivity();
        buttonConnectSoporte = (ImageButton)rootView.findViewById(R.id.buttonEnviarAlertaSoporte);
        buttonConnectSoporte.setOnTouchListener(buttonConnectOnTouchListenerPanicoSoporte);

        buttonConnectPatrulla = (ImageButton)rootView.findViewById(R.id.buttonEnviarAlertaPatrulla);
        buttonConnectPatrulla.setOnTouchListener(buttonConnectOnTouchListenerPanicoPatrulla);

        textViewMensajePatrulla = (TextView)rootView.findViewById(R.id.textViewEnviarAlertaPatrulla);
        textViewMensajeSoporte = (TextView)rootView.findViewById(R.id.textViewEnviarAlertaSoporte);
        pbSoporte = (ProgressBar)rootView.findViewById(R.id.progressBarSoporte);
        pbPatrulla = (ProgressBar)rootView.findViewById(R.id.progressBarPatrulla);

        return rootView;
    }


    View.OnTouchListener buttonConnectOnTouchListenerPanicoSoporte = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press while an alert is in progress or confirmed (status 1) starts no
                    // timer.
                    if(statusSoporte == 0){
                        configurarTimerSoporte(segundos);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Runs on every release even when no timer was started in this press, which
                // cancels the last timer built.
                case MotionEvent.ACTION_UP:
                    // handle touch up, or a touch that a parent view took over
                    countDownTimerSoporte.cancel();

                    pbSoporte.setProgress(0);
                    break;
            }
            // Returning false lets the button's own touch handling run as well.
            return false;
        }
    };

    View.OnTouchListener buttonConnectOnTouchListenerPanicoPatrulla = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(statusPatrulla == 0){
                        configurarTimerPatrulla(segundos);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // handle touch up, or a touch that a parent view took over
                    countDownTimerPatrulla.cancel();

                    pbPatrulla.setProgress(0);
                    break;
            }
            return false;
        }
    };

    // espera 2 segundos para activar alerta panico
    private void configurarTimerSoporte(int segundosEspera){


        // Counts down segundosEspera seconds and ticks every 10 ms to animate the bar. onFinish sends
        // the alert.
        countDownTimerSoporte = new CountDownTimer(segundosEspera*1000, 10) {

            @Override
            public void onTick(long leftTimeInMilliseconds) {
                // With segundos = 2 and 1500 ms left: 100*1500/2 = 75000, and 100 - 75000/1000 =
                // 25, so the bar fills from 0 at 2000 ms left to 100 at 0 ms.
                long progress = 100*leftTimeInMilliseconds/segundos;

                double h = Math.floor(progress);

                int barVal = 100 - ((int)h)/1000;
                pbSoporte.setProgress(barVal); // value is in percentage
            }

            @Override
            public void onFinish() {

                // se acabo el tiempo
                Drawable res = getResources().getDrawable(R.drawable.round_button_blue);
                buttonConnectSoporte.setBackground(res);

                // Set before the send starts so that a new press during the send does not start a
                // second timer.
                statusSoporte = 1;
                textViewMensajeSoporte.setText("En proceso. Aguarde un momento...");

                // "2" is the support alert type, and the history list shows it with the tool icon.
                MyClientTaskSoporte myClientTask =
                        new MyClientTaskSoporte(Constants.SERVER_IP, Constants.SERVER_PORT, "2");
                myClientTask.execute();

            }
        }.start();
    }

    /**
     * Works the same way as configurarTimerSoporte but for the patrol views and status, and it
     * sends alert type "3".
     */
    private void configurarTimerPatrulla(int segundosEspera){


        countDownTimerPatrulla = new CountDownTimer(segundosEspera*1000, 10) {

            @Override
            public void onTick(long leftTimeInMilliseconds) {
                long progress = 100*leftTimeInMilliseconds/segundos;

                double h = Math.floor(progress);

                int barVal = 100 - ((int)h)/1000;
                pbPatrulla.setProgress(barVal); // value is in percentage
            }

            @Override
            public void onFinish() {

                // se acabo el tiempo
                Drawable res = getResources().getDrawable(R.drawable.round_button_blue);
                buttonConnectPatrulla.setBackground(res);

                statusPatrulla = 1;
                textViewMensajePatrulla.setText("En proceso. Aguarde un momento...");


                MyClientTaskPatrulla myClientTask = new MyClientTaskPatrulla(Constants.SERVER_IP, Constants.SERVER_PORT, "3");
                myClientTask.execute();

            }
        }.start();

    }

    /**
     * Returns 0 when no device id is stored, and that 0 is then sent as the device id.
     */
    private Integer getDeviceId(Context context) {
        return getGcmPreferences(context).getInt(Constants.PROPERTY_DEVICE_ID, 0);
    }

    private String getCuentaSis(Context context) {

        // Returns "0" when no account is stored.
        return getGcmPreferences(context).getString(Constants.PROPERTY_CUENTASIS_ID, "0");
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // Reads the preferences file named after MainActivity through the given context, which
        // stays usable after the screen is left.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Sends one patrol alert and reports the result on the patrol views. execute() is called from
     * the patrol countdown's onFinish.
     */
    public class MyClientTaskPatrulla extends AsyncTask<Void, Void, Void> {

        String dstAddress;
        int dstPort;
        String response = "";
        String tipoPanico = "";

        MyClientTaskPatrulla(String addr, int port, String tipoPanic){
            dstAddress = addr;
            dstPort = port;
            tipoPanico = tipoPanic;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Socket socketPatrulla = null;
            // Read here on the background thread because they form part of the outgoing line and
            // of the reply check.
            final String deviceid = getDeviceId(context).toString();
            final String cuenta = getCuentaSis(context);
            final String silencioso = "0";

            // With device id 15 and account "1234" the line is "15|1234|3|0".
            String cadena = deviceid + "|" + cuenta + "|" + tipoPanico + "|" + silencioso;

            try {
                socketPatrulla = new Socket(dstAddress, dstPort);

                // The connected socket is passed to SocketHelper.createSocket, and whatever that
                // returns is used for the rest of the exchange.
                socketPatrulla = SocketHelper.createSocket(socketPatrulla, context, dstAddress, dstPort);

                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];

                int bytesRead;
                InputStream inputStream = socketPatrulla.getInputStream();

                // Auto-flush is on, so println sends the line at once without an explicit flush.
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socketPatrulla.getOutputStream())), true);

                out.println(cadena);

                /*
                 * notice: inputStream.read() will block if no data return
                 */
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // The whole buffer is decoded again after each chunk, so response holds the
                    // complete reply once the server closes its side and read returns -1.
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                    response = byteArrayOutputStream.toString("UTF-8");
                }

                // The reply must equal the device id exactly, so added whitespace or a newline
                // counts as a failure.
                if(response.equals(deviceid)) {

                    // Views may only be changed on the main thread, and doInBackground runs on a
                    // worker thread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // poner color verde y mensaje de alerta recibida
                            Drawable res = context.getResources().getDrawable(R.drawable.round_button_green);
                            buttonConnectPatrulla.setBackground(res);

                            textViewMensajePatrulla.setText("Alerta recibida");
                            statusPatrulla = 1;
                        }
                    });

                }
                else {

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                            buttonConnectPatrulla.setBackground(res);

                            // Resetting to 0 lets the user hold the button again to retry.
                            statusPatrulla = 0;
                            textViewMensajePatrulla.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                        }
                    });
                }

            } catch (UnknownHostException e) {
                // This handler must come before the IOException one because UnknownHostException
                // is a subclass of it. Both handlers reset the button the same way.
                e.printStackTrace();
                response = "UnknownHostException: " + e.toString();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                        buttonConnectPatrulla.setBackground(res);

                        statusPatrulla = 0;
                        textViewMensajePatrulla.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                response = "IOException: " + e.toString();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                        buttonConnectPatrulla.setBackground(res);

                        statusPatrulla = 0;
                        textViewMensajePatrulla.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                    }
                });
            } finally {
                // The socket is still null when its constructor threw.
                if (socketPatrulla != null) {
                    try {
                        socketPatrulla.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Identical to MyClientTaskPatrulla but uses the support button, text and status. It is
     * started with type "2".
     */
    public class MyClientTaskSoporte extends AsyncTask<Void, Void, Void> {

        String dstAddress;
        int dstPort;
        String response = "";
        String tipoPanico = "";

        MyClientTaskSoporte(String addr, int port, String tipoPanic){
            dstAddress = addr;
            dstPort = port;
            tipoPanico = tipoPanic;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Socket socketSoporte = null;
            final String deviceid = getDeviceId(context).toString();
            final String cuenta = getCuentaSis(context);
            final String silencioso = "0";

            String cadena = deviceid + "|" + cuenta + "|" + tipoPanico + "|" + silencioso;

            try {
                socketSoporte = new Socket(dstAddress, dstPort);

                socketSoporte = SocketHelper.createSocket(socketSoporte, context, dstAddress, dstPort);

                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];

                int bytesRead;
                InputStream inputStream = socketSoporte.getInputStream();

                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socketSoporte.getOutputStream())), true);

                out.println(cadena);

                /*
                 * notice: inputStream.read() will block if no data return
                 */
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                    response = byteArrayOutputStream.toString("UTF-8");
                }

                // An exact match with the device id is the only reply treated as success.
                if(response.equals(deviceid)) {

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // poner color verde y mensaje de alerta recibida
                            Drawable res = context.getResources().getDrawable(R.drawable.round_button_green);
                            buttonConnectSoporte.setBackground(res);

                            textViewMensajeSoporte.setText("Alerta recibida");
                            statusSoporte = 1;
                        }
                    });

                }
                else {

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                            buttonConnectSoporte.setBackground(res);

                            statusSoporte = 0;
                            textViewMensajeSoporte.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                        }
                    });
                }

            } catch (UnknownHostException e) {
                e.printStackTrace();
                response = "UnknownHostException: " + e.toString();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                        buttonConnectSoporte.setBackground(res);

                        statusSoporte = 0;
                        textViewMensajeSoporte.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                response = "IOException: " + e.toString();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Drawable res = context.getResources().getDrawable(R.drawable.round_button);
                        buttonConnectSoporte.setBackground(res);

                        statusSoporte = 0;
                        textViewMensajeSoporte.setText("Error de conexion. Mantenga presionado el boton de alerta por 2 segundos");
                    }
                });
            } finally {
                if (socketSoporte != null) {
                    try {
                        socketSoporte.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
