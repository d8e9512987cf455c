/*
 * Shows one wash record from the history and lets the viewer pay for it and rate it. onCreate
 * binds the views and asks for the map; onMapReady stores the map, reads the intent extras and
 * calls setUpData, so every record field is loaded only after the map exists. setUpData reads the
 * Firestore record and fans out to setUpImage, setUpFecha, setUpAdicionales and setUpMap, each
 * filling part of the screen. Sending a rating adds to running totals under the washer's node in
 * the Realtime Database and writes the stars back into the record. Paying launches the PayPal
 * PaymentActivity; an approved result sets Status on the record, and payFlag blocks leaving while
 * a payment is in progress.
 */
package com.tellalio.www.tellalio.History;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellalio.www.tellalio.R;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map fragment can hand back the GoogleMap and start the data
 * load.
 */
public class HistorySingleView  extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * lavados and calificacionEstrellas are recomputed on each rating send; estrellas holds the
     * star count picked by the tap listeners, from 1 to 5.
     */
    private int lavados,calificacionEstrellas,estrellas;
    private DatabaseReference calificacionRef;
    /**
     * Collects the two fields written back to the washer's node; it is rebuilt on every rating
     * send.
     */
    private HashMap lavadosCalificacionMap;
    /**
     * The washer's node read as a map, or an empty map when the node does not exist.
     */
    private Map<String, Object> mapCalificacion;
    private ImageView imgPerfil,btnBack, imgEnceradoExpress, imgLlantas, estrella1, estrella2, estrella3, estrella4, estrella5;
    private TextView txtNombre, fechaTxt, precioTxt, leyendaTxt, enviarCalificacion;
    /**
     * historyId is the record terminarPago updates; lavadorId comes from the record and selects
     * the washer node the rating is added to.
     */
    String historyId, lavadorId;
    /**
     * tipo is compared with "ClienteId" and "LavadorId" to decide which side is viewing; pendiente
     * equal to "1" allows the pay button.
     */
    private String washId,tipo, pendiente;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private Button btnPagar;
    /**
     * precioFinal is parsed from the record's PrecioFinal and is the amount sent to PayPal; it
     * stays 0 until the record loads.
     */
    int precioFinal,PAYPAL_REQUEST_CODE = 1;
    /**
     * True from the pay tap until a failed result or a successful status write clears it; while
     * true, both back paths show a toast instead of closing.
     */
    Boolean payFlag;
    /**
     * One static configuration is handed both to PayPalService in onStart and to PaymentActivity,
     * with card payments turned off.
     */
    static PayPalConfiguration config = new PayPalConfiguration()
        .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
        .clientId("YOUR_PAYPAL_CLIENT_ID")
        .acceptCreditCards(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_single_view);

        imgPerfil = findViewById(R.id.imgVerGrande);
        btnBack = findViewById(R.id.btnBackDetalles);
        imgEnceradoExpress = findViewById(R.id.imgEnceradoExpress);
        imgLlantas = findViewById(R.id.imgLlantas);

        fechaTxt = findViewById(R.id.fechaTxt);
        precioTxt = findViewById(R.id.precioTxt);
        leyendaTxt = findViewById(R.id.leyenda);
        enviarCalificacion = findViewById(R.id.enviarCalificacion);
        btnPagar = findViewById(R.id.pagar_detalles);
        // payFlag is a boxed Boolean, so it must be set here before any listener unboxes it, or a
        // null would throw.
        payFlag = false;

        estrella1 = findViewById(R.id.unaEstrella);
        estrella2 = findViewById(R.id.dosEstrellas);
        estrella3 = findViewById(R.id.tresEstrellas);
        estrella4 = findViewById(R.id.cuatroEstrellas);
        estrella5 = findViewById(R.id.cincoEstrellas);


        // The map loads asynchronously; onMapReady then triggers the record load, which setUpMap
        // depends on.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        btnPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before launching payment so back presses are held off until the result is
                // handled.
                payFlag = true;
                payPalPayment();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as onBackPressed, so the on-screen back control and the system back
                // key behave alike.
                if (payFlag){
                    Toast.makeText(HistorySingleView.this, "Realizando el pago, favor de esperar.", Toast.LENGTH_SHORT).show();
                }else{
                    finish();
                    // No enter animation; the closing screen slides out.
                    overridePendingTransition(0, R.anim.slide_out);
                }
            }
        });
    }

    /**
     * Fetches historial/<historyId> once; if the read fails or the document is missing, nothing is
     * filled and the layout defaults stay. tipo and pendiente must already be set, which
     * onMapReady does before calling this.
     */
    public void setUpData(String historyId){
        this.historyId = historyId;
        FirebaseFirestore.getInstance().document("historial/" + historyId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult().exists()){
                    // A client sees the washer's profile and anyone else sees the client's, so the
                    // opposite side's id is passed on.
                    if(tipo.equals("ClienteId")){
                        setUpImage(task.getResult().getString("LavadorId"));
                    }else{
                        setUpImage(task.getResult().getString("ClienteId"));
                    }

                    // Kept whatever the viewer is, because a rating is always added to the
                    // washer's node.
                    lavadorId = task.getResult().getString("LavadorId");
                    setUpFecha(task.getResult().getString("Fecha"),task.getResult().getString("Peticion"));
                    setUpAdicionales(task);

                    // The marker is drawn only when both coordinates are present; each value is
                    // turned to text and parsed back in setUpMap, so numbers and numeric strings
                    // both work.
                    if(task.getResult().get("lat") != null && task.getResult().get("lng") != null){
                        setUpMap(task.getResult().get("lat").toString(), task.getResult().get("lng").toString());
                    }
                    // The pay button appears only for a pending record ("1") viewed by someone who
                    // is not the washer.
                    if (pendiente.equals("1") && !tipo.equals("LavadorId")){
                        btnPagar.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

    /**
     * Parses the text coordinates, for example "19.43" to 19.43, drops a marker there and centres
     * the camera at zoom 15. mMap is non-null here because this runs only from the load started in
     * onMapReady.
     */
    private void setUpMap(String latitud, String longitud){
        Double lat = Double.valueOf(latitud);
        Double lng = Double.valueOf(longitud);
        LatLng latLng = new LatLng(lat,lng);
        mMap.addMarker(new MarkerOptions().position(latLng).title("Ubicación del lavado").icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher)));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Encerado and Llantas turn their check on by presence alone; their values are never read.
     * PrecioFinal must exist and read as whole-number text: "150" gives 150, while "150.5" would
     * throw NumberFormatException.
     */
    private void setUpAdicionales(Task<DocumentSnapshot>task){
        if (task.getResult().get("Encerado") != null){imgEnceradoExpress.setImageResource(R.drawable.ic_check);}
        if (task.getResult().get("Llantas") != null){imgLlantas.setImageResource(R.drawable.ic_check);}
        String precioText = "$" + task.getResult().get("PrecioFinal").toString();
        precioFinal = Integer.parseInt(task.getResult().get("PrecioFinal").toString());
        precioTxt.setText(precioText);

        // A stored rating fills the first N stars; the value is written as a number by
        // setUpCalificacionLavador and toString gives "1" to "5", and any other text matches no
        // case and leaves the layout stars.
        if(task.getResult().get("Calificacion") != null){
            String calificacion = task.getResult().get("Calificacion").toString();
            switch (calificacion){
                case"1":
                    estrella1.setImageResource(R.drawable.ic_star);
                    break;
                case"2":
                    estrella1.setImageResource(R.drawable.ic_star);
                    estrella2.setImageResource(R.drawable.ic_star);
                    break;
                case"3":
                    estrella1.setImageResource(R.drawable.ic_star);
                    estrella2.setImageResource(R.drawable.ic_star);
                    estrella3.setImageResource(R.drawable.ic_star);
                    break;
                case"4":
                    estrella1.setImageResource(R.drawable.ic_star);
                    estrella2.setImageResource(R.drawable.ic_star);
                    estrella3.setImageResource(R.drawable.ic_star);
                    estrella4.setImageResource(R.drawable.ic_star);
                    break;
                case"5":
                    estrella1.setImageResource(R.drawable.ic_star);
                    estrella2.setImageResource(R.drawable.ic_star);
                    estrella3.setImageResource(R.drawable.ic_star);
                    estrella4.setImageResource(R.drawable.ic_star);
                    estrella5.setImageResource(R.drawable.ic_star);
                    break;
            }

        }else{
            // A washer only sees a notice that no rating exists yet; a client gets a picker that
            // starts at one star.
            if(tipo.equals("LavadorId")){
                enviarCalificacion.setText("El cliente aún no ha calificado.");
                enviarCalificacion.setTextColor(getResources().getColor(R.color.rojo));
                enviarCalificacion.setVisibility(View.VISIBLE);
            }else{
                enviarCalificacion.setVisibility(View.VISIBLE);
                // Starts at 1 so sending without tapping a star submits a one-star rating,
                // matching the single star filled below.
                estrellas = 1;
                estrella1.setImageResource(R.drawable.ic_star);

                // Each star's listener fills every star up to and including itself, empties the
                // rest and records that count in estrellas.
                estrella1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        estrella1.setImageResource(R.drawable.ic_star);
                        estrella2.setImageResource(R.drawable.ic_star_borde);
                        estrella3.setImageResource(R.drawable.ic_star_borde);
                        estrella4.setImageResource(R.drawable.ic_star_borde);
                        estrella5.setImageResource(R.drawable.ic_star_borde);
                        estrellas = 1;
                    }
                });

                estrella2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        estrella1.setImageResource(R.drawable.ic_star);
                        estrella2.setImageResource(R.drawable.ic_star);
                        estrella3.setImageResource(R.drawable.ic_star_borde);
                        estrella4.setImageResource(R.drawable.ic_star_borde);
                        estrella5.setImageResource(R.drawable.ic_star_borde);
                        estrellas = 2;
                    }
                });

                estrella3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        estrella1.setImageResource(R.drawable.ic_star);
                        estrella2.setImageResource(R.drawable.ic_star);
                        estrella3.setImageResource(R.drawable.ic_star);
                        estrella4.setImageResource(R.drawable.ic_star_borde);
                        estrella5.setImageResource(R.drawable.ic_star_borde);
                        estrellas = 3;
                    }
                });

                estrella4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        estrella1.setImageResource(R.drawable.ic_star);
                        estrella2.setImageResource(R.drawable.ic_star);
                        estrella3.setImageResource(R.drawable.ic_star);
                        estrella4.setImageResource(R.drawable.ic_star);
                        estrella5.setImageResource(R.drawable.ic_star_borde);
                        estrellas = 4;
                    }
                });

                estrella5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        estrella1.setImageResource(R.drawable.ic_star);
                        estrella2.setImageResource(R.drawable.ic_star);
                        estrella3.setImageResource(R.drawable.ic_star);
                        estrella4.setImageResource(R.drawable.ic_star);
                        estrella5.setImageResource(R.drawable.ic_star);
                        estrellas = 5;
                    }
                });

                // The send control is hidden first so a second tap cannot submit twice;
                // onCancelled shows it again. The toast appears as soon as the write is started.
                enviarCalificacion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enviarCalificacion.setVisibility(View.GONE);
                        setUpCalificacionLavador(estrellas);
                        Toast.makeText(HistorySingleView.this,"Calificación actualizada.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Reads Lavadores/<lavadorId> once, adds one to the wash count and adds the new stars to the
     * stored star sum. For example, count 4 and sum 17 with a rating of 5 become 5 and 22; a
     * washer with no node gets a count of 1 and a sum equal to the rating.
     */
    private void setUpCalificacionLavador(final int calificacion){

        lavados = 0;
        calificacionEstrellas = 0;
        lavadosCalificacionMap = new HashMap();

        // lavadorId must already be set by setUpData, which holds because the send control only
        // exists once the record has loaded.
        calificacionRef = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId);
        calificacionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue on a node gives a map of its children; a missing node becomes an empty
                // map, so both checks below take their else paths.
                mapCalificacion = dataSnapshot.exists() ? (Map<String, Object>) dataSnapshot.getValue() : new HashMap<String, Object>();
                if (mapCalificacion.get("Lavados realizados") != null){
                    // Going through toString lets Integer.valueOf read the Long the database
                    // returns.
                    lavados = Integer.valueOf(mapCalificacion.get("Lavados realizados").toString());
                    lavados++;
                    lavadosCalificacionMap.put("Lavados realizados", lavados);
                }else{
                    lavados = 1;
                    lavadosCalificacionMap.put("Lavados realizados", lavados);

                }

                if (mapCalificacion.get("Calificacion") != null){
                    calificacionEstrellas = Integer.valueOf(mapCalificacion.get("Calificacion").toString());
                    // The new rating is added to the existing sum rather than replacing it.
                    calificacionEstrellas = calificacion + calificacionEstrellas;
                    lavadosCalificacionMap.put("Calificacion", calificacionEstrellas);

                }else{
                    lavadosCalificacionMap.put("Calificacion", calificacion);

                }

                // Writing the stars into the record makes setUpAdicionales show them on later
                // visits instead of the picker; washId holds the same id that setUpData loaded.
                DocumentReference mUser = FirebaseFirestore.getInstance().document("historial/" + washId);
                Map map = new HashMap();
                map.put("Calificacion", calificacion);
                // updateChildren touches only the two keys in the map, leaving the washer's other
                // fields as they are.
                calificacionRef.updateChildren(lavadosCalificacionMap);
                mUser.update(map);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Nothing was saved, so the rating can be sent again.
                Toast.makeText(HistorySingleView.this, "No se pudo guardar la calificación.", Toast.LENGTH_SHORT).show();
                enviarCalificacion.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Picks the collection from tipo: a client looks up the washer in lavadores, anyone else looks
     * up the client in usuarios. On success Glide loads profileUrl as a circle-cropped photo and
     * nombre goes into the caption; a failed or missing read leaves both unchanged.
     */
    private void setUpImage(String id){
        final DocumentReference documentReference;
        if(tipo.equals("ClienteId")){
            documentReference = FirebaseFirestore.getInstance().document("lavadores/" + id);
        }else{
            documentReference = FirebaseFirestore.getInstance().document("usuarios/" + id);
        }
        documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult().exists()){
                    Glide.with(HistorySingleView.this).load(task.getResult().getString("profileUrl")).apply(RequestOptions.circleCropTransform()).into(imgPerfil);
                    String leyenda = "Tu lavado con " + task.getResult().getString("nombre");
                    leyendaTxt.setText(leyenda);
                }
            }
        });
    }

    /**
     * fechaPrimaria is split on spaces and used as [name, day, month name, year]; fechaSecundaria
     * must start with "HH:mm". Fewer tokens than that, or non-numeric day or hour, throws.
     */
    private void setUpFecha(String fechaPrimaria, String fechaSecundaria){
        String hora, dia, mes;
        // Today in the Spanish locale as "d MMMM yyyy" splits into [day, month name, year], lining
        // up with tokens 1 to 3 of the record's date.
        String today = new SimpleDateFormat("d MMMM yyyy", new Locale("es")).format(Calendar.getInstance().getTime());
        String [] fecha = fechaPrimaria.split(" ");
        String [] fechaHoy = today.split(" ");
        String[] fechaSeparada = fechaSecundaria.split(" ");
        String [] hour = fechaSeparada[0].split(":");
        // Hours 12 to 23 become 12-hour PM times, so "14:07" gives "2:07 PM"; 24 becomes "12:xx
        // AM"; any other hour keeps its text and gets AM, so "09:30" gives "09:30 AM".
        switch (Integer.valueOf(hour[0])){
            case 12:
                hora = "12:" + hour[1] + " PM";
                break;
            case 13:
                hora = "1:" + hour[1] + " PM";
                break;
            case 14:
                hora = "2:" + hour[1] + " PM";
                break;
            case 15:
                hora = "3:" + hour[1] + " PM";
                break;
            case 16:
                hora = "4:" + hour[1] + " PM";
                break;
            case 17:
                hora = "5:" + hour[1] + " PM";
                break;
            case 18:
                hora = "6:" + hour[1] + " PM";
                break;
            case 19:
                hora = "7:" + hour[1] + " PM";
                break;
            case 20:
                hora = "8:" + hour[1] + " PM";
                break;
            case 21:
                hora = "9:" + hour[1] + " PM";
                break;
            case 22:
                hora = "10:" + hour[1] + " PM";
                break;
            case 23:
                hora = "11:" + hour[1] + " PM";
                break;
            case 24:
                hora = "12:" + hour[1] + " AM";
                break;
            default:
                hora = hour[0] + ":" + hour[1] + " AM";
                break;
        }

        // Turns the Spanish month name into two digits; a name not listed gives an empty month,
        // producing "d//yyyy".
        switch (fecha[2]){
            case "enero":
                mes = "01";
                break;
            case "febrero":
                mes = "02";
                break;
            case "marzo":
                mes = "03";
                break;
            case "abril":
                mes = "04";
                break;
            case "mayo":
                mes = "05";
                break;
            case "junio":
                mes = "06";
                break;
            case "julio":
                mes = "07";
                break;
            case "agosto":
                mes = "08";
                break;
            case "septiembre":
                mes = "09";
                break;
            case "octubre":
                mes = "10";
                break;
            case "noviembre":
                mes = "11";
                break;
            case "diciembre":
                mes = "12";
                break;
            default:
                mes = "";
                break;
        }
        // Subtracts day-of-month numbers only: 0 gives "Hoy a las", 1 gives "Ayer a las", and 2 to
        // 6 give the capitalised first token plus the time. For example, today 12 and record 10
        // give 2, so "Name 2:07 PM"; other differences give an empty label.
        switch (Integer.valueOf(fechaHoy[0]) - Integer.valueOf(fecha[1])){
            case 0:
                dia = "Hoy a las " + hora;
                break;
            case 1:
                dia = "Ayer a las " + hora;
                break;
            case 2:
                dia = fecha[0].substring(0,1).toUpperCase() + fecha[0].substring(1) + " " + hora;
                break;
            case 3:
                dia = fecha[0].substring(0,1).toUpperCase() + fecha[0].substring(1) + " " + hora;
                break;
            case 4:
                dia = fecha[0].substring(0,1).toUpperCase() + fecha[0].substring(1) + " " + hora;
                break;
            case 5:
                dia = fecha[0].substring(0,1).toUpperCase() + fecha[0].substring(1) + " " + hora;
                break;
            case 6:
                dia = fecha[0].substring(0,1).toUpperCase() + fecha[0].substring(1) + " " + hora;
                break;
            default:
                dia = "";
                break;
        }
        // The numeric date is always written first; Integer.valueOf drops a leading zero, so a day
        // of "05" shows as "5/MM/yyyy, time".
        fechaTxt.setText(String.valueOf(Integer.valueOf(fecha[1])) + "/" + mes + "/" + fecha[3] + ", " + hora);
        // Within the current month, a relative label replaces the full date when one applies
        if (fecha[2].equals(fechaHoy[1]) && fecha[3].equals(fechaHoy[2]) && !dia.isEmpty()) {
            fechaTxt.setText(dia);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before setUpData runs, because setUpMap draws on this map.
        mMap = googleMap;
        Bundle extra = getIntent().getExtras();
        // The extras are read here rather than in onCreate, so tipo, washId and pendiente stay
        // null until the map is ready; all three keys are expected in the launching intent.
        tipo = extra.getString("tipo");
        washId = extra.getString("washId");
        pendiente = extra.getString("pendiente");
        setUpData(extra.getString("washId"));
    }

    /**
     * Builds a sale payment for precioFinal in whole MXN and opens PaymentActivity with the shared
     * configuration.
     */
    private void payPalPayment() {
        PayPalPayment payment = new PayPalPayment(new BigDecimal(precioFinal), "MXN", "Lavado Green Wash 3",
                PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // The result returns to onActivityResult under this request code.
        startActivityForResult(intent,PAYPAL_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while payFlag is set; otherwise the screen closes with the slide-out
        // animation.
        if (payFlag){
            Toast.makeText(HistorySingleView.this, "Realizando el pago, favor de esperar.", Toast.LENGTH_SHORT).show();
        }else{
            finish();
            overridePendingTransition(0, R.anim.slide_out);
        }
    }

    @Override
    protected void onStart() {
        // The PayPal service is started on every onStart with the shared configuration and stopped
        // in onStop, so it runs while the screen is visible.
        super.onStart();
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, PayPalService.class));
    }

    /**
     * Only an OK result whose confirmation has response.state equal to "approved" goes on to
     * terminarPago. A non-OK result, or JSON without those keys, clears payFlag and shows a
     * failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYPAL_REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK){
                PaymentConfirmation paymentConfirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if(paymentConfirmation != null){
                    try{
                        // The confirmation's JSON is copied through its text form into a new
                        // JSONObject before its fields are read.
                        JSONObject confirmation = new JSONObject(paymentConfirmation.toJSONObject().toString());
                        String status = confirmation.getJSONObject("response").getString("state");
                        if (status.equals("approved")){
                            terminarPago();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        payFlag = false;
                        Toast.makeText(HistorySingleView.this, "Pago fallido.", Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                payFlag = false;
                Toast.makeText(HistorySingleView.this, "Pago fallido.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets Status to 3 on historial/<historyId>; only after the write succeeds is payFlag cleared
     * and the pay button hidden, so a failed write leaves both as they were.
     */
    private void terminarPago(){
        DocumentReference documentReference = FirebaseFirestore.getInstance().document("historial/" + historyId);
        Map<String, Object> values = new HashMap<>();
        values.put("Status", 3);
        documentReference.update(values).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if(task.isSuccessful()){
                    payFlag = false;
                    btnPagar.setVisibility(View.GONE);
                    Toast.makeText(HistorySingleView.this, "Pago realizado con éxito.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
