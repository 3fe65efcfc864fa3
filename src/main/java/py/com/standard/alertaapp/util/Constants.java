/*
 * Shared application settings: the HTTP base address, a separate host and port for socket
 * connections, the push sender id, and the keys used to store values in preferences.
 */
package py.com.standard.alertaapp.util;

public class Constants {

    /**
     * Base for HTTP requests, for example HistorialFunctions builds its service URL by appending a
     * path to it.
     */
    public final static String HOSTING = "http://server.example:7001";
    public static final String SERVER_IP = "server.example";
    public static final Integer SERVER_PORT = 7005;

    /**
     * Project number from the API Console.
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * The only mutable field, so any code that assigns the registration id here changes it for the
     * whole process.
     */
    public static String regid;

    /**
     * These are key names only; the values are stored under them elsewhere.
     */
    public static final String PROPERTY_REG_ID        = "registration_id";
    public static final String PROPERTY_APP_VERSION   = "appVersion";

    public static final String PROPERTY_CUENTASIS_ID  = "cuenta_sis_id";
    /**
     * Las demás constantes de preferencias
     */
    public static final String PROPERTY_NRO_TELEFONO  = "nrotelefono";
    public static final String PROPERTY_DEVICE_ID     = "deviceuid";

    public static final String PROPERTY_NOTIFICACION_ZONA = "notificacionzona";
    public static final String PROPERTY_VIBRACION     = "vibracion";
    public static final String PROPERTY_ACTIVADO      = "activo";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


}
