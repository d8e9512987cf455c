/*
 * Shows the customer's position on a Google map, prices a wash from the chosen car type and
 * extras, and hands the order to the washer who is closest at that moment. onCreate wires the
 * views and then calls seguirPedidoAbierto, which reattaches to an order left open by an earlier
 * screen. That path and pedirLavado both end in seguirLavado, which swaps the order form for the
 * tracking panel and listens to the order's Status. lavadorId is the state these steps share, and
 * it survives recreation through onSaveInstanceState. A PayPal payment's result writes the rating,
 * a time and the closing Status back to the washer's request; once that request's Status is gone,
 * terminarPedido restores the form.
 */
package com.tellalio.www.tellalio.Usuario;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.tellalio.www.tellalio.History.HistoryActivity;
import com.tellalio.www.tellalio.LoginActivity;
import com.tellalio.www.tellalio.PaypalConfi;
import com.tellalio.www.tellalio.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Customer home: a map on the customer's location, the drawer, and the wash order. An order is
 * written to the nearest washer listed in LavadoresActivos under Lavadores/<lavadorId>/ClienteRequest,
 * and its Status is followed until the washer's app archives and removes it.
 */
public class UsuarioMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMapLoadedCallback {
    //Información
    String usuarioId, lavadorId = "";
    /**
     * tipo is the car type 1 to 4 (sedan, mediano, grande, pickup); encerado and llantas are 0 or 1.
     * precioFinal is the price the form shows; precioPedido is the open order's, the one paid.
     */
    int tipo = 1, encerado = 0, llantas = 0, precioFinal, precioPedido, estrellas = 5;
    /**
     * Both codes are 1 but never collide, because permission results arrive in
     * onRequestPermissionsResult and the payment result arrives in onActivityResult.
     */
    final int LOCATION_REQUEST_CODE = 1, PAYPAL_REQUEST_CODE = 1;
    /**
     * The drawer's sign-out clears this whole preference file through isLoginEditor before it
     * returns to the login screen.
     */
    SharedPreferences isLogin;
    SharedPreferences.Editor isLoginEditor;

    //Mapa
    GoogleApiClient mGoogleApiClient;
    /**
     * mMap is set in onMapReady before the location client is built, so onLocationChanged can use
     * it. mLastLocation stays null until the first fix, and pedirLavado refuses to order while it
     * is null.
     */
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    Location mLastLocation;
    LocationRequest mLocationRequest;

    /*Navigation Drawer*/
    DrawerLayout drawerLayout;

    /*Pedido*/
    LinearLayout mPedir, mSeguimiento, mCalificar;
    /**
     * autos follows tipo order, so index i is type i + 1. estrellasImg index i is the (i + 1)-th
     * star.
     */
    ImageView[] autos, estrellasImg;
    CheckBox chkEncerado, chkLlantas;
    TextView txtPrecio, txtStatus;
    Button btnPedir, btnCancelar, btnPagar;

    /*Referencias Firebase*/
    DatabaseReference statusRef;
    /**
     * statusRefListener stays null until seguirLavado runs, so onDestroy removes it only when an
     * order was actually followed.
     */
    ValueEventListener statusRefListener;
    ListenerRegistration usuarioListener;

    /**
     * One static configuration serves both the PayPalService started in onStart and each
     * PaymentActivity intent. It uses the production environment with card entry turned off.
     */
    static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
            .clientId(PaypalConfi.PAYPAL_CLIENT_ID)
            .acceptCreditCards(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout and the toolbar use it.
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_lateral_usuario);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        /*VALIDAR PERMISOS EN ANDROID*/
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is requested. If it is granted, onRequestPermissionsResult loads
            // the map; until then no map and no location updates exist.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        } else {
            mapFragment.getMapAsync(this);
        }
        setToolbar();
        // This needs a signed-in Firebase user. The uid keys the Firestore profile, the
        // Request/<uid> entry and the ClienteId check in seguirPedidoAbierto.
        usuarioId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        isLogin = getApplicationContext().getSharedPreferences("isLogin", Context.MODE_PRIVATE);
        isLoginEditor = isLogin.edit();
        if (savedInstanceState != null) {
            // A payment's result can reach a new screen before seguirPedidoAbierto finds the order.
            lavadorId = savedInstanceState.getString("lavadorId");
            estrellas = savedInstanceState.getInt("estrellas");
        }

        /*BARRA HAMBURGUESA*/
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        setUpDrawerContent(navigationView);
        getUsuarioInformation(navigationView.getHeaderView(0));

        mPedir = findViewById(R.id.mPedir);
        mSeguimiento = findViewById(R.id.mSeguimiento);
        mCalificar = findViewById(R.id.mCalificar);
        autos = new ImageView[]{findViewById(R.id.autoSedan), findViewById(R.id.autoMediano), findViewById(R.id.autoGrande), findViewById(R.id.autoPickup)};
        estrellasImg = new ImageView[]{findViewById(R.id.unaEstrella), findViewById(R.id.dosEstrellas), findViewById(R.id.tresEstrellas), findViewById(R.id.cuatroEstrellas), findViewById(R.id.cincoEstrellas)};
        chkEncerado = findViewById(R.id.enceradoExpress);
        chkLlantas = findViewById(R.id.brilloLlantas);
        txtPrecio = findViewById(R.id.precioFinal);
        txtStatus = findViewById(R.id.txtStatusLavado);
        btnPedir = findViewById(R.id.btnPedir);
        btnCancelar = findViewById(R.id.btnCancelarLavado);
        btnPagar = findViewById(R.id.btnPagarLavado);

        // Each car image selects its type, 1 to 4 in layout order, and the chosen one is the only
        // one fully opaque.
        for (int i = 0; i < autos.length; i++) {
            // A final copy is needed for the anonymous listener to capture. For example, the third
            // image sets tipo 3, which prices the car with precio_grande.
            final int tipoAuto = i + 1;
            autos[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipo = tipoAuto;
                    calcularPrecio();
                }
            });
        }
        // One listener serves both boxes and re-reads both states, so encerado and llantas match
        // the boxes whichever one changed.
        CompoundButton.OnCheckedChangeListener extras = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                encerado = chkEncerado.isChecked() ? 1 : 0;
                llantas = chkLlantas.isChecked() ? 1 : 0;
                calcularPrecio();
            }
        };
        chkEncerado.setOnCheckedChangeListener(extras);
        chkLlantas.setOnCheckedChangeListener(extras);
        // Tapping star n fills the first n stars.
        for (int i = 0; i < estrellasImg.length; i++) {
            final int calificacion = i + 1;
            estrellasImg[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEstrellas(calificacion);
                }
            });
        }
        // The first call shows the default sedan price and dims the other cars before any tap.
        calcularPrecio();

        btnPedir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedirLavado();
            }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only sets Status 4 on the washer's request. The Status listener then
                // shows the closing text and hides this button, and the order form returns once
                // the request's Status is removed.
                Map<String, Object> cancelar = new HashMap<>();
                cancelar.put("Status", 4);
                FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").updateChildren(cancelar);
            }
        });
        btnPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payPalPayment();
            }
        });
        // This runs last because seguirLavado, which it may call, needs the panels and buttons
        // found above.
        seguirPedidoAbierto();
    }

    /*BARRA HAMBURGUESA*/
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // setToolbar made the home arrow a menu icon, so this tap opens the drawer instead of
        // navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getUsuarioInformation(View v) {
        //Método para mostrar la información del usuario (Nombre, Celular y foto)
        final ImageView img = v.findViewById(R.id.imageView);
        final TextView txtNombre = v.findViewById(R.id.txtNombre);
        final TextView txtTelefono = v.findViewById(R.id.txtTelefono);
        // A snapshot listener keeps the header current while the profile changes; onDestroy
        // removes it. Each field is checked separately, so a missing one leaves the layout's
        // default, and Glide is given the application context.
        usuarioListener = FirebaseFirestore.getInstance().document("usuarios/" + usuarioId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    if (documentSnapshot.get("nombre") != null) {
                        txtNombre.setText(documentSnapshot.get("nombre").toString());
                    }
                    if (documentSnapshot.get("celular") != null) {
                        txtTelefono.setText(documentSnapshot.get("celular").toString());
                    }
                    if (documentSnapshot.get("profileUrl") != null) {
                        Glide.with(getApplication()).load(documentSnapshot.get("profileUrl").toString()).apply(RequestOptions.circleCropTransform()).into(img);
                    }
                }
            }
        });
    }

    public void setUpDrawerContent(@NonNull NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // One Intent field is reused by every item. Text that matches no case just closes the
            // drawer.
            Intent intent;

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Items are matched on their displayed text, as in the washer's drawer.
                switch (menuItem.toString()) {
                    case "Ver cuenta":
                        intent = new Intent(UsuarioMapActivity.this, UsuarioDataActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
                        break;
                    case "Ayuda":
                        intent = new Intent(UsuarioMapActivity.this, UsuarioAyudaActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
                        break;
                    case "Mis lavados":
                        intent = new Intent(UsuarioMapActivity.this, HistoryActivity.class);
                        intent.putExtra("tipo", "ClienteId");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
                        break;
                    case "Cerrar sesión":
                        // commit writes the cleared preferences synchronously, before
                        // finishAffinity closes this task's activities and the login screen starts
                        // fresh.
                        isLoginEditor.clear();
                        isLoginEditor.commit();
                        FirebaseAuth.getInstance().signOut();
                        intent = new Intent(UsuarioMapActivity.this, LoginActivity.class);
                        finishAffinity();
                        startActivity(intent);
                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * PrecioFinal is the car type's price plus each chosen extra, shown as "$N MXN".
     */
    private void calcularPrecio() {
        int[] precios = {R.integer.precio_sedan, R.integer.precio_mediano, R.integer.precio_grande, R.integer.precio_pickup};
        // tipo - 1 indexes precios, so tipo must be 1 to 4. For example, with tipo 2 and only
        // waxing checked the total is precio_mediano plus precio_encerado, because llantas 0 adds
        // nothing.
        precioFinal = getResources().getInteger(precios[tipo - 1])
                + encerado * getResources().getInteger(R.integer.precio_encerado)
                + llantas * getResources().getInteger(R.integer.precio_llantas);
        txtPrecio.setText("$" + precioFinal + " MXN");
        for (int i = 0; i < autos.length; i++) {
            // The chosen car is drawn at alpha 1 and the rest at 0.3.
            autos[i].setAlpha(i == tipo - 1 ? 1f : 0.3f);
        }
    }

    private void setEstrellas(int calificacion) {
        estrellas = calificacion;
        for (int i = 0; i < estrellasImg.length; i++) {
            // setEstrellas(3) fills indices 0 to 2 and draws 3 and 4 as outlines.
            estrellasImg[i].setImageResource(i < calificacion ? R.drawable.ic_star : R.drawable.ic_star_borde);
        }
    }

    /**
     * Reads LavadoresActivos once and gives the order to the washer nearest to the customer's last
     * fix. The customer's location goes to Request/<uid>, where the washer reads it.
     */
    private void pedirLavado() {
        if (mLastLocation == null) {
            Toast.makeText(this, "Esperando tu ubicación.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The fix is copied so that updates arriving before the read returns do not move the
        // origin. final lets the listener use it.
        final Location ubicacion = mLastLocation;
        FirebaseDatabase.getInstance().getReference("LavadoresActivos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String masCercano = null;
                float distanciaMinima = Float.MAX_VALUE;
                float[] distancia = new float[1];
                // Each washer child holds GeoFire's "l" list as [lat, lng]. Children without it
                // are skipped, distanceBetween writes metres into distancia[0], and because the
                // comparison is strict the first of two equal distances wins.
                for (DataSnapshot lavador : dataSnapshot.getChildren()) {
                    List<Object> l = (List<Object>) ((Map<String, Object>) lavador.getValue()).get("l");
                    if (l == null) continue;
                    Location.distanceBetween(ubicacion.getLatitude(), ubicacion.getLongitude(),
                            Double.parseDouble(l.get(0).toString()), Double.parseDouble(l.get(1).toString()), distancia);
                    if (distancia[0] < distanciaMinima) {
                        distanciaMinima = distancia[0];
                        masCercano = lavador.getKey();
                    }
                }
                // With no usable washer, a toast is shown and lavadorId and the form stay as they
                // were.
                if (masCercano == null) {
                    Toast.makeText(UsuarioMapActivity.this, "No hay lavadores disponibles.", Toast.LENGTH_SHORT).show();
                    return;
                }
                lavadorId = masCercano;
                // The price is frozen at order time, so later changes to the form do not change
                // what payPalPayment charges.
                precioPedido = precioFinal;
                new GeoFire(FirebaseDatabase.getInstance().getReference("Request")).setLocation(usuarioId, new GeoLocation(ubicacion.getLatitude(), ubicacion.getLongitude()));
                // The washer's screen writes LavadorId too, but only once it is open.
                FirebaseDatabase.getInstance().getReference("Request").child(usuarioId).child("LavadorId").setValue(lavadorId);

                Map<String, Object> peticion = new HashMap<>();
                peticion.put("ClienteId", usuarioId);
                peticion.put("Tipo", tipo);
                peticion.put("Encerado", encerado);
                peticion.put("Llantas", llantas);
                peticion.put("PrecioFinal", precioFinal);
                peticion.put("Status", 0);
                // The time is recorded as HH:mm:ss plus zone name, with no date, in the device's
                // default zone and locale.
                peticion.put("Timestamp peticion", new SimpleDateFormat("HH:mm:ss zzzz").format(Calendar.getInstance().getTime()));
                peticion.put("lat", ubicacion.getLatitude());
                peticion.put("lng", ubicacion.getLongitude());
                // setValue replaces whatever the washer's ClienteRequest held before with this
                // order, starting at Status 0.
                FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").setValue(peticion);
                seguirLavado();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * An open order outlives the screen: Request/<uid> keeps its washer until terminarPedido, so
     * a new screen follows that washer's request again, with its price for the payment, while it
     * is still this customer's.
     */
    private void seguirPedidoAbierto() {
        // Two single reads are made: first the washer saved in Request/<uid>, then that washer's
        // request. The request is only followed if its ClienteId is still this customer, because
        // the washer may have taken another order.
        FirebaseDatabase.getInstance().getReference("Request").child(usuarioId).child("LavadorId").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) return;
                final String lavador = dataSnapshot.getValue().toString();
                FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavador).child("ClienteRequest").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot pedido) {
                        if (usuarioId.equals(pedido.child("ClienteId").getValue())) {
                            lavadorId = lavador;
                            // PrecioFinal comes back as a database value and is parsed through its
                            // string form to restore the amount to be paid.
                            precioPedido = Integer.parseInt(pedido.child("PrecioFinal").getValue().toString());
                            seguirLavado();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Follows the order's Status: 0 the washer is on the way (the order can be cancelled), 1
     * washing, 2 finished (rate and pay). Once the washer's app removes the request, the order
     * form comes back.
     */
    private void seguirLavado() {
        mPedir.setVisibility(View.GONE);
        mSeguimiento.setVisibility(View.VISIBLE);
        statusRef = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").child("Status");
        statusRefListener = statusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing Status also means the whole ClienteRequest was removed, so that ends
                // the order.
                if (!dataSnapshot.exists()) {
                    terminarPedido();
                    return;
                }
                String status = dataSnapshot.getValue().toString();
                // Cancel is offered only at Status 0 and rating only at 2.
                btnCancelar.setVisibility(status.equals("0") ? View.VISIBLE : View.GONE);
                mCalificar.setVisibility(status.equals("2") ? View.VISIBLE : View.GONE);
                switch (status) {
                    case "0":
                        txtStatus.setText(getResources().getString(R.string.title_lavador_en_camino));
                        break;
                    case "1":
                        txtStatus.setText(getResources().getString(R.string.title_lavando));
                        break;
                    case "2":
                        txtStatus.setText(getResources().getString(R.string.title_calificar));
                        // This redraws the stored rating, for example 4 restored after recreation,
                        // rather than the layout's default stars.
                        setEstrellas(estrellas);
                        break;
                    // Statuses 3, 4 and 5, written by payment or cancellation, all show the
                    // closing text while the request waits to be removed.
                    default:
                        txtStatus.setText(getResources().getString(R.string.title_cerrando));
                        break;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void terminarPedido() {
        // The listener is detached first so the removal below causes no further callbacks.
        // Deleting Request/<uid> makes the next seguirPedidoAbierto find no open order.
        statusRef.removeEventListener(statusRefListener);
        FirebaseDatabase.getInstance().getReference().child("Request").child(usuarioId).removeValue();
        lavadorId = "";
        mSeguimiento.setVisibility(View.GONE);
        mPedir.setVisibility(View.VISIBLE);
    }

    private void payPalPayment() {
        // The amount is precioPedido, not precioFinal; for example 150 becomes a 150 MXN sale,
        // whatever the form shows now.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(precioPedido), "MXN", "Lavado",
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, PAYPAL_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYPAL_REQUEST_CODE) {
            // Only an approved payment closes the wash as paid (3); anything else leaves it
            // pending (5), payable later from the history.
            int status = 5;
            if (resultCode == Activity.RESULT_OK && data != null) {
                PaymentConfirmation paymentConfirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (paymentConfirmation != null) {
                    try {
                        // The confirmation is parsed as JSON, and only response.state equal to
                        // "approved" raises status to 3.
                        JSONObject confirmation = new JSONObject(paymentConfirmation.toJSONObject().toString());
                        if (confirmation.getJSONObject("response").getString("state").equals("approved")) {
                            status = 3;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (status == 5) {
                Toast.makeText(this, "Pago fallido.", Toast.LENGTH_SHORT).show();
            }
            // The rating and time are written whatever the outcome, next to status 3 or 5.
            // updateChildren leaves the request's other fields in place.
            Map<String, Object> terminar = new HashMap<>();
            terminar.put("Calificacion", estrellas);
            terminar.put("Terminado cliente", new SimpleDateFormat("HH:mm:ss zzzz").format(Calendar.getInstance().getTime()));
            terminar.put("Status", status);
            FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").updateChildren(terminar);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lavadorId and the rating are saved so that a payment result reaching a recreated screen
        // can still address the right request.
        outState.putString("lavadorId", lavadorId);
        outState.putInt("estrellas", estrellas);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // setMyLocationEnabled needs a granted location permission; without one, neither the
        // location client nor the blue dot is set up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        buildGoogleApiClient();
        mMap.setMyLocationEnabled(true);
        // onMapLoaded asks for the last known fix so the camera is centred before the first
        // periodic update arrives.
        mMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // getLastLocation can succeed with null; onLocationChanged ignores null.
                onLocationChanged(location);
            }
        });
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLastLocation = location;
            // Each fix recentres the camera at zoom 16 and becomes the origin for the next order.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = new LocationRequest();
        // Once the client connects, high-accuracy updates are requested every 2000 ms, and none
        // faster.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Only the first result is read, matching the single permission that was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapFragment.getMapAsync(this);
            } else {
                Toast.makeText(this, "Los permisos deben ser otorgados para el funcionamiento de la app", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // PayPalService runs from onStart to onStop, covering the times when payPalPayment can be
        // reached.
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, PayPalService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // usuarioListener was registered in onCreate. Location updates are removed only if
        // onMapReady built the client.
        usuarioListener.remove();
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (statusRefListener != null) {
            statusRef.removeEventListener(statusRefListener);
        }
    }
}
