/*
 * Holds the views of one history row and turns a tap on that row into a transition to
 * HistorySingleView. The row's state is read back from the text of its TextViews, including the
 * hidden id field, so whatever binds the row decides what the detail screen receives. The stored
 * context must be an Activity, because the tap casts it to one to set the slide-in transition.
 */
package com.tellalio.www.tellalio.History;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.www.tellalio.R;

public class HistoryViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView txtNombre;
    public TextView txtFecha;
    public TextView txtPrecio;
    public TextView txtHideId;
    public TextView txtUrlHide;
    public ImageView img;
    public TextView txtTipo;
    public ImageView advertencia;
    public Context context;

    public HistoryViewHolders(View itemView, Context context){
        super(itemView);
        itemView.setOnClickListener(this);
        this.context = context;
        txtNombre=itemView.findViewById(R.id.nombreHistory);
        txtFecha=itemView.findViewById(R.id.fechaHistory);
        txtPrecio=itemView.findViewById(R.id.precioHistory);
        txtHideId=itemView.findViewById(R.id.txtIdHide);
        txtUrlHide=itemView.findViewById(R.id.txtUrlHide);
        txtTipo=itemView.findViewById(R.id.tipo);
        img=itemView.findViewById(R.id.imgHistory);
        advertencia= itemView.findViewById(R.id.advertencia);
    }
    @Override
    public void onClick(View view) {
        // Rows whose price text is exactly "Cancelado" ignore the tap; any other text opens the
        // detail screen.
        if(!txtPrecio.getText().toString().equals("Cancelado")){
            Intent intent = new Intent(view.getContext(),HistorySingleView.class);
            Bundle bundle = new Bundle();
            bundle.putString("washId",txtHideId.getText().toString());
            bundle.putString("tipo",txtTipo.getText().toString());
            // The flag is passed as the string "1" only when the price text is exactly "Pendiente
            // de pago"; every other price gives "0".
            if(txtPrecio.getText().toString().equals("Pendiente de pago")){
                bundle.putString("pendiente","1");
            }else{
                bundle.putString("pendiente","0");
            }

            intent.putExtras(bundle);
            // The slide_in and transition_hold pair is applied right after starting the activity,
            // through the stored context cast to Activity.
            view.getContext().startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.slide_in,R.anim.transition_hold);
        }

    }
}
