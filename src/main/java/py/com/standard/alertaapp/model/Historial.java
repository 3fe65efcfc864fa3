/*
 * Holds one history entry as raw strings taken straight from the server response, with no
 * validation or conversion.
 */
package py.com.standard.alertaapp.model;

public class Historial {
    public String id;
    public String fecha_creacion;
    public String devicename;
    public String nrotelefono;
    public String nrocuenta;
    public String observacion;
    public String tipo_panico_id;

    /**
     * The parameter order differs from the field order, so callers must pass nrocuenta before
     * nrotelefono and devicename.
     */
    public Historial(String id, String fecha_creacion, String nrocuenta, String nrotelefono, String devicename, String observacion, String tipo_panico_id ) {
        this.id = id;
        this.fecha_creacion = fecha_creacion;
        this.nrocuenta = nrocuenta;
        this.nrotelefono = nrotelefono;
        this.devicename = devicename;
        this.observacion = observacion;
        this.tipo_panico_id = tipo_panico_id;
    }
}
