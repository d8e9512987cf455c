/*
 * Binds each HistoryObject to a row_history view. It turns the status into a price, "Cancelado" or
 * "Pendiente de pago" label, and shows a warning when a client has not rated the wash. It reads
 * the same list the activity keeps appending to, so getItemCount grows with each notification.
 */
package com.tellalio.www.tellalio.History;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tellalio.www.tellalio.R;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolders>{

    private List<HistoryObject> itemList;
    private Context context;

    public HistoryAdapter(List<HistoryObject> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;

    }

    @Override
    public HistoryViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without a parent, which drops the root's XML layout params. The params set
        // below restore full width and wrapped height.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        layoutView.setLayoutParams(lp);
        HistoryViewHolders rcv = new HistoryViewHolders(layoutView,context);
        return rcv;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolders holders, int position) {
        holders.txtNombre.setText(itemList.get(position).getNombre());

        String fecha = itemList.get(position).getFecha();
        // Capitalizes the first character, so "martes 5" becomes "Martes 5". The date must be
        // non-empty or substring throws.
        fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1);

        holders.txtFecha.setText(fecha);
        holders.txtHideId.setText(itemList.get(position).getWashId());
        holders.txtTipo.setText(itemList.get(position).getTipo());

        String status = itemList.get(position).getStatus().toString();
        // Only statuses 3, 4 and 5 set the price text, and only status 3 shows the amount. The
        // activity supplies a price for statuses 3 and 5 alone.
        if(status.equals("3")) {
            //Si terminó
            holders.txtPrecio.setText("$"+itemList.get(position).getPrecio());
            holders.txtPrecio.setTextColor(context.getResources().getColor(R.color.texto));
        } else if(status.equals("4")) {
            //Si se canceló el servicio
            holders.txtPrecio.setText("Cancelado");
            holders.txtPrecio.setTextColor(context.getResources().getColor(R.color.rojo));
        } else if(status.equals("5")) {
            holders.txtPrecio.setText("Pendiente de pago");
            holders.txtPrecio.setTextColor(context.getResources().getColor(R.color.rojo));
        }

        // calificacion is 1, 0 or -1. Only 0 shows the warning; the activity sets 0 for a status 3
        // or 5 client wash with no Calificacion.
        if(itemList.get(position).getCalificacion() == 0 && itemList.get(position).getTipo().equals("ClienteId")) {
            //Si no ha calificado el servicio
            holders.advertencia.setVisibility(View.VISIBLE);
        } else {
            holders.advertencia.setVisibility(View.GONE);
        }

        Glide.with(context)
                .load(itemList.get(position).getUrlImg())
                .apply(RequestOptions.circleCropTransform())
                .into(holders.img);

        holders.txtUrlHide.setText(itemList.get(position).getUrlImg());

    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

}
