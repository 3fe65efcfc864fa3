/*
 * Fills the alert history list, building one row per Historial from table_row_historial. Row views
 * are reused through a ViewHolder stored in the view's tag. The alert type id picks the icon: "2"
 * gives a tool icon, "3" gives a police icon, and any other id gives none. These are the same type
 * codes the alert screen sends.
 */
package py.com.standard.alertaapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import py.com.standard.alertaapp.model.Historial;

public class HistorialListAdapter extends ArrayAdapter<Historial> {
    private final LayoutInflater inflator;
    private ArrayList<Historial> historiales;
    Context context;

    public HistorialListAdapter(Context context, ArrayList<Historial> historiales) {

        // The resource id is 0 because getView inflates its own row layout instead of letting
        // ArrayAdapter do it.
        super(context, 0, historiales);

        this.historiales = historiales;
        this.context = context;

        inflator = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

    }

    @Override public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, and the holder caches the six child views so later binds
            // skip findViewById.
            convertView = inflator.inflate(R.layout.table_row_historial, null);
            holder = new ViewHolder();
            holder.tvDeviceName = (TextView)convertView.findViewById(R.id.textViewDeviceName);
            holder.tvFecha = (TextView)convertView.findViewById(R.id.textViewFecha);
            holder.tvNroCuenta = (TextView)convertView.findViewById(R.id.textViewNroCuenta);
            holder.tvNroTelefono = (TextView)convertView.findViewById(R.id.textViewNroTelefono);
            holder.tvObservacion = (TextView)convertView.findViewById(R.id.textViewObservacion);
            holder.ivTipoAlerta = (ImageView)convertView.findViewById(R.id.imageViewTipoAlerta);
            convertView.setTag(holder);
        } else {
            // A reused row keeps its holder in the tag, so every field below is overwritten to
            // clear values left from the earlier item.
            holder = (ViewHolder) convertView.getTag();
        }

        Historial historial = historiales.get(position);
        holder.tvDeviceName.setText(historial.devicename);
        holder.tvObservacion.setText(historial.observacion);
        holder.tvNroTelefono.setText(historial.nrotelefono);
        holder.tvNroCuenta.setText(historial.nrocuenta);
        holder.tvFecha.setText(historial.fecha_creacion);

        // Matches the type sent by the alert screen: "2" for support and "3" for patrol.
        if(historial.tipo_panico_id.equals("2")){
            Drawable res = convertView.getResources().getDrawable(R.drawable.toolblack);
            holder.ivTipoAlerta.setImageDrawable(res);
        }
        else if(historial.tipo_panico_id.equals("3")){
            Drawable res = convertView.getResources().getDrawable(R.drawable.policeblack);
            holder.ivTipoAlerta.setImageDrawable(res);
        }
        else {
            // Any other id shows no icon, so a recycled row drops the previous row's image.
            holder.ivTipoAlerta.setImageDrawable(null);
        }
        return convertView;

    }

    /**
     * Caches a row's child views. One instance is attached to each inflated row.
     */
    private static class ViewHolder {

        public TextView tvDeviceName;
        public TextView tvFecha;
        public TextView tvNroCuenta;
        public TextView tvNroTelefono;
        public TextView tvObservacion;
        public ImageView ivTipoAlerta;

    }

}
