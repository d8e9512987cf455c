/*
 * Runs the washer's map screen. It shows the washer's position, publishes it to GeoFire and
 * Firestore while the washer is available, and carries one client request from assignment to
 * archive. After the location permission is granted and the map loads, onMapLoaded attaches a live
 * listener on the washer's ClienteRequest/ClienteId, restores any wash already in progress with
 * iniciarApp, and attaches the ClienteRequest/Status listener in terminarLavado. The fields
 * clienteId, lavadorStatus, trabajando, comenzado, banTerminado and isListening are shared by
 * these callbacks, the location updates and the buttons, and onLocationChanged reads them to
 * decide which GeoFire list holds the washer. A terminal status makes eliminarLavado copy the
 * request into the Firestore historial collection, delete it from the Realtime Database and make
 * the washer available again.
 */
package com.tellalio.www.tellalio.Lavador;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.tellalio.www.tellalio.History.HistoryActivity;
import com.tellalio.www.tellalio.LoginActivity;
import com.tellalio.www.tellalio.R;
import com.tellalio.www.tellalio.ServicioUbicacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the map, Google API client, location, routing and map-loaded callbacks itself, so
 * every builder and request below passes this activity as the listener and receives the results in
 * the overrides further down.
 */
public class LavadorMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, RoutingListener,
        GoogleMap.OnMapLoadedCallback, NavigationView.OnNavigationItemSelectedListener {
    //Información
    String clienteId = "", mProfileImage;
    /**
     * trabajando is 1 while the washer is available, either from the switch or after a finished
     * request, and 0 otherwise. lavadorStatus runs 0 (no request), 1 (client assigned), 2 (wash
     * started), 3 (finish sent, waiting on the client), and eliminarLavado sets it back to 0.
     * banTerminado is 1 from the finish tap until eliminarLavado resets it. clienteId, declared
     * above, is an empty string whenever no client is assigned, and every branch below compares
     * against that.
     */
    int trabajando = 0, lavadorStatus = 0, banTerminado = 0, terminado = 0;
    ImageButton btnCheckWash;
    TextView txtTelefono, customerTelefono, customerNombre, txtNombre, btnComenzarATrabajar, txtConectado;
    ImageView userProfile, imgStatus;

    //Firestore
    DocumentReference mDocRef, mDocRefCalif;
    /**
     * Keeps the registration of the live listener on the washer's Firestore document so that
     * onDestroy can detach it.
     */
    ListenerRegistration mDocRefListener;
    Map<String, Object> mapCalificacion;
    //Autenticación
    String lavadorId;
    SharedPreferences isLogin;
    SharedPreferences.Editor isLoginEditor;

    //Mapa
    FusedLocationProviderClient mFusedLocationClient;
    GoogleApiClient mGoogleApiClient;
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    ImageButton btnComenzarLavado;
    int calificacionEstrellas, lavados;

    /*Layouts*/
    ConstraintLayout mCl, mCustomerInfo;
    SwitchCompat mSC;

    /*Navigation Drawer*/
    DrawerLayout drawerLayout;
    ImageView img;

    /*Ubicación*/
    Location mLastLocation;
    LocationRequest mLocationRequest;
    View mapView;

    /*Flag en caso de que se cierre sesión*/
    Boolean isListening;
    AlertDialog.Builder builder;
    AlertDialog dialog, msg2;
    Vibrator vibrador;

    /*Polylineas para viaje*/
    List<Polyline> polylines;

    /*Demás*/
    LatLng clienteLatLng;
    Marker clienteMarker;
    /**
     * Holds a single color, so onRoutingSuccess, which picks an entry by route index modulo the
     * length, draws every route in that color.
     */
    static final int[] COLORS = new int[]{R.color.primary_dark_material_light};

    /*Referencias Firebase*/
    DatabaseReference clienteAsignadoRef, terminarLavadoRef, terminadoRef, clienteAsignadoLocationRef, calificacionRef;
    /**
     * The listeners are kept so they can be detached. terminarLavado replaces its own on each
     * call, eliminarLavado removes the client-location one when it is set, and onDestroy removes
     * the assignment and status listeners.
     */
    ValueEventListener clienteAsignadoRefListener, terminarLavadoRefListener, clienteAsignadoLocationRefListener;

    /**
     * Matched in onRequestPermissionsResult to tell the location-permission answer apart from any
     * other request.
     */
    final int LOCATION_REQUEST_CODE = 1;
    String historyId="";
    /**
     * comenzado is 1 when iniciarApp replays a wash that is already stored on the server. This
     * stops iniciarLavado and the Status listener from writing Status and timestamps again. The
     * main button sets it to 0 before each step, so a real tap is recorded.
     */
    int comenzado=0;

    /**
     * Binds the views and wires the switch, buttons and header photo. The map itself is requested
     * here only when a location permission is already held; otherwise it is requested in
     * onRequestPermissionsResult after the grant.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Método que se manda a llamar al iniciar la clase
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);//Se cambia el tema de la aplicación
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_lateral_lavador);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        /*VALIDAR PERMISOS EN ANDROID*/
        if (ActivityCompat.checkSelfPermission(LavadorMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is requested. When the map is later requested after the grant,
            // mapView stays null, so onMapReady leaves the my-location button where it is.
            ActivityCompat.requestPermissions(LavadorMapActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        } else {
            mapFragment.getMapAsync(LavadorMapActivity.this);
            mapView = mapFragment.getView();
        }
        setToolbar();
        polylines = new ArrayList<>();
        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        btnComenzarLavado = findViewById(R.id.btnComenzarTrabajo);
        btnCheckWash = findViewById(R.id.btnCheckWash);
        userProfile = findViewById(R.id.customerProfile);
        imgStatus = findViewById(R.id.imgStatus);
        customerNombre = findViewById(R.id.txtNombreUsuarioSettings);
        customerTelefono = findViewById(R.id.txtPhoneUsuarioSettings);
        txtConectado = findViewById(R.id.txtTrabajar);
        mCustomerInfo = findViewById(R.id.userInformation);
        mCl = findViewById(R.id.mLayoutDatos);
        mSC = findViewById(R.id.btnTrabajar);
        // Every Realtime Database and Firestore path used below is keyed by this uid, so a user
        // must be signed in when the screen opens.
        lavadorId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        isLogin = getApplicationContext().getSharedPreferences("isLogin", Context.MODE_PRIVATE);
        isLoginEditor = isLogin.edit();
        isListening = false;


        /*Referencia para leer datos en Firestore*/
        mDocRef = FirebaseFirestore.getInstance().document("lavadores/" + lavadorId);

        /*BARRA HAMBURGUESA*/
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setUpDrawerContent(navigationView);
        }
        // Must run before img.setOnClickListener further down, because this call assigns img from
        // the drawer header.
        getLavadorInformation(navigationView.getHeaderView(0));
        /*SwitchCompat para determinar disponibilidad del lavador*/
        mSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The toggle is acted on only when online. Otherwise trabajando and the server
                // data are left unchanged, the switch shows trabajando again and a dialog is shown.
                if (isNetworkAvailable()) {
                    if (!mSC.isChecked()) { //Lavador dice no estar trabajando actualmente
                        txtConectado.setText(getResources().getString(R.string.title_desconectado_lavador));
                        trabajando = 0;

                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            /*Actualizar información en Firebase para que este lavador ya no salga en el mapa*/
                            //La longitud y latitud se guardan en la base de datos Realtime de Firebase
                            DatabaseReference refAvailable = FirebaseDatabase.getInstance().getReference("LavadoresActivos");
                            GeoFire geoFireAvaialble = new GeoFire(refAvailable);
                            // Only the LavadoresActivos entry is removed. A washer who is going
                            // offline is not in LavadoresTrabajando through this path.
                            geoFireAvaialble.removeLocation(lavadorId);

                            //Cambiar el valor de "Activo" del lavador en Firestore a "false"
                            Map<String, Object> lavadorActivoFalse = new HashMap<>();
                            lavadorActivoFalse.put("activo", false);
                            mDocRef.update(lavadorActivoFalse);
                        }
                    } else {
                        //Lavador indica que se encuentra trabajando actualmente
                        txtConectado.setText(getResources().getString(R.string.title_conectado_lavador));
                        trabajando = 1;

                        // Publishes the last known fix right away, so the washer appears as
                        // available without waiting for the next update. If there is no fix yet,
                        // onLocationChanged ignores the call and the next update publishes.
                        onLocationChanged(mLastLocation);
                    }
                } else {
                    // The switch shows trabajando again, without running this listener.
                    compoundButton.setOnCheckedChangeListener(null);
                    compoundButton.setChecked(trabajando == 1);
                    compoundButton.setOnCheckedChangeListener(this);
                    //Mostrar AlertDialog indicando que no hay conexión a internet
                    AlertDialog.Builder builder = new AlertDialog.Builder(LavadorMapActivity.this);
                    builder.setTitle("Error de conexión");
                    builder.setMessage("Revise que el teléfono tenga acceso a internet desde WiFi o datos móviles y vuelva a intentar.");
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            msg2.dismiss();
                        }
                    });

                    msg2 = builder.create();
                    msg2.setCanceledOnTouchOutside(false);
                    msg2.show();

                }
            }
        });

        //Actualizar información relacionada al lavador
        btnComenzarLavado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while no client is assigned. Each tap advances one step: status
                // 1 starts the wash, status 2 sends the finish, and status 3 only shows a toast.
                // comenzado is cleared first so the step is written to the server.
                if (!clienteId.equals("")) {
                    if(lavadorStatus == 1){
                        comenzado = 0;
                        iniciarLavado();
                    }else if(lavadorStatus == 2){
                        comenzado = 0;
                        terminarLavadoLavador();
                    }else if(lavadorStatus == 3){
                        Toast.makeText(LavadorMapActivity.this,"Esperando que el cliente termine el proceso.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //Verificar pedido activo del lavador
        btnCheckWash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single read of the current request, shown as a read-only dialog with the
                // vehicle type, the extras and the price. When there is no request, nothing is
                // shown.
                DatabaseReference referenceActive = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest");
                referenceActive.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            Map<String, Object> clienteMap = (Map<String, Object>) dataSnapshot.getValue();
                            //AlertDialog
                            View row_lavado = getLayoutInflater().inflate(R.layout.ver_lavado, null);
                            ImageView image = row_lavado.findViewById(R.id.imageCar);
                            CheckBox encerado = row_lavado.findViewById(R.id.enceradoExpress);
                            CheckBox llantas = row_lavado.findViewById(R.id.brilloLlantas);
                            TextView Precio = row_lavado.findViewById(R.id.precioFinal);

                            Button btnAceptar = row_lavado.findViewById(R.id.btnAceptar);
                            if(clienteMap.get("Tipo")!=null){
                                String tipoAuto = clienteMap.get("Tipo").toString();
                                // Tipo values "1" to "4" each pick a vehicle icon. Any other value
                                // leaves the layout's default image.
                                switch (tipoAuto) {
                                    case "1":
                                        image.setImageResource(R.drawable.ic_sedan_verde);
                                        break;
                                    case "2":
                                        image.setImageResource(R.drawable.ic_mediano_verde);
                                        break;
                                    case "3":
                                        image.setImageResource(R.drawable.ic_grande_verde);
                                        break;
                                    case "4":
                                        image.setImageResource(R.drawable.ic_pickup_verde);
                                        break;
                                }
                            }
                            // Encerado and Llantas are stored as 1 when the extra was ordered. Any
                            // other value, or a missing field, leaves the box unchecked.
                            if(clienteMap.get("Encerado")!= null && clienteMap.get("Encerado").toString().equals("1")){
                                encerado.setChecked(true);
                            }
                            if(clienteMap.get("Llantas")!= null && clienteMap.get("Llantas").toString().equals("1")){
                                llantas.setChecked(true);
                            }
                            if(clienteMap.get("PrecioFinal")!=null){
                                // For example, a PrecioFinal of 150 is shown as "$150 MXN".
                                String precio = "$" + clienteMap.get("PrecioFinal").toString() + " " + "MXN";
                                Precio.setText(precio);
                            }
                            builder = new AlertDialog.Builder(LavadorMapActivity.this);
                            builder.setView(row_lavado);
                            // builder and dialog are fields shared with the header-photo dialog,
                            // so whichever dialog opened last is the one that Aceptar dismisses.
                            dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            btnAceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });


        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the photo large only after the Firestore listener has loaded a URL. A null
                // value or a single space shows nothing.
                if (mProfileImage != null && !mProfileImage.equals(" ")) {
                    View row_lavado = getLayoutInflater().inflate(R.layout.mostrar_foto_grande, null);
                    ImageView imageFinal = row_lavado.findViewById(R.id.mostrarFotoGrande);
                    builder = new AlertDialog.Builder(LavadorMapActivity.this);
                    builder.setView(row_lavado);
                    dialog = builder.create();
                    dialog.show();
                    Glide.with(getApplication()).load(mProfileImage).into(imageFinal);
                }

            }
        });
    }

    /*BARRA HAMBURGUESA*/
    private void setToolbar() {
        // The home icon set here is what onOptionsItemSelected answers by opening the drawer.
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
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is closed, this returns true without adding any items, so the toolbar
        // shows no option entries.
        if (!drawerLayout.isDrawerOpen(Gravity.START)) return true;
        return super.onCreateOptionsMenu(menu);
    }

    private void getLavadorInformation(View v) {
        //Método para mostrar la información del lavador (Nombre y Celular)
        img = v.findViewById(R.id.imageView);
        txtNombre = v.findViewById(R.id.txtNombre);
        txtTelefono = v.findViewById(R.id.txtTelefono);
        btnComenzarATrabajar = v.findViewById(R.id.btnComenzarATrabajar);
        // This is a live listener, so the header's name, phone and photo refresh whenever the
        // washer's document changes, until onDestroy removes it. The name is shown only when both
        // nombre and apellidoP exist.
        mDocRefListener = mDocRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    if (documentSnapshot.get("nombre") != null && documentSnapshot.get("apellidoP") != null) {
                        String nombre = documentSnapshot.get("nombre").toString() + " " + documentSnapshot.get("apellidoP").toString();
                        txtNombre.setText(nombre);
                    }
                    if (documentSnapshot.get("celular") != null) {
                        String telefono = documentSnapshot.get("celular").toString();
                        txtTelefono.setText(telefono);
                    }
                    if (documentSnapshot.get("profileUrl") != null) {
                        // mProfileImage is shared with the header photo click in onCreate, which
                        // enlarges this same URL.
                        mProfileImage = documentSnapshot.get("profileUrl").toString();
                        Glide.with(getApplication()).load(mProfileImage).apply(RequestOptions.circleCropTransform()).into(img);
                    }
                }
            }
        });

    }

    public void setUpDrawerContent(@NonNull NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            Intent intent;

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Matches on the item's string form, which is its visible title, so the case
                // labels must match the menu titles exactly.
                switch (menuItem.toString()) {
                    case "Ver cuenta":
                        intent = new Intent(LavadorMapActivity.this, LavadorDataActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
                        break;
                    case "Cerrar sesión": {
                        // The washer goes offline first (trabajando 0, so onStop starts no
                        // service). Preferences are cleared synchronously with commit before
                        // sign-out. finishAffinity then removes this task's activities, so Back
                        // cannot return to the map.
                        desconectarLavador();
                        isLoginEditor.clear();
                        isLoginEditor.commit();
                        FirebaseAuth.getInstance().signOut();

                        Intent intent = new Intent(LavadorMapActivity.this, LoginActivity.class);
                        finishAffinity();
                        startActivity(intent);
                        break;
                    }
                    case "Mis lavados":
                        intent = new Intent(LavadorMapActivity.this, HistoryActivity.class);
                        // Passes "LavadorId" under the extra "tipo". That is the same field name
                        // that eliminarLavado writes into each historial document.
                        intent.putExtra("tipo", "LavadorId");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.transition_hold);
                        break;
                }
                // The drawer closes after every selection, including items that match no case.
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * Returns true when at least one network of type WIFI or MOBILE reports connected. Other
     * network types are ignored, and an empty list gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        boolean isConnectedWifi = false;
        boolean isConnectedMobile = false;

        for (NetworkInfo ni : networkInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    isConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    isConnectedMobile = true;
        }
        return isConnectedWifi || isConnectedMobile;
    }

    /**
     * Moves the screen to status 2. Unless a stored wash is being replayed (comenzado 1), it
     * writes Status 1 and a start time into ClienteRequest. The local mMap here is the update map
     * and hides the GoogleMap field.
     */
    private void iniciarLavado() {
        lavadorStatus = 2;
        if(comenzado==0){
            DatabaseReference referenceMap = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest");
            Map<String, Object> mMap = new HashMap<>();
            // The pattern gives hour, minute, second and the full time-zone name in the device
            // locale, with no date.
            String dateFormat = new SimpleDateFormat("HH:mm:ss zzzz").format(Calendar.getInstance().getTime());
            mMap.put("Status",1);
            mMap.put("Iniciado lavador",dateFormat);
            referenceMap.updateChildren(mMap);
        }

        txtConectado.setText(getResources().getString(R.string.title_trabajando));
        imgStatus.setImageResource(R.drawable.ic_working_wash);
        btnComenzarLavado.setImageResource(R.drawable.ic_check_white);
    }
    /**
     * Marks the finish as requested (banTerminado 1, status 3) and then re-attaches the Status
     * listener. Its first callback sees the current Status, and when that is "1" with comenzado 0
     * it writes 2 with a finish time.
     */
    private void terminarLavadoLavador(){
        banTerminado = 1;
        lavadorStatus = 3;
        terminarLavado();
        btnComenzarLavado = findViewById(R.id.btnComenzarTrabajo);
        btnComenzarLavado.setImageResource(R.drawable.ic_esperar_cliente);
        txtConectado.setText(getResources().getString(R.string.title_respuesta));
        imgStatus.setImageResource(R.drawable.ic_clock);
    }
    /**
     * Restores the screen from the stored request. Status 1 resumes the washing state, 2 resumes
     * waiting on the client, and 3 re-attaches the Status listener so that the rating and the
     * archive run. comenzado 1 keeps the first two from rewriting the server. When no request
     * exists, the washer is shown offline.
     */
    public void iniciarApp() {
        DatabaseReference referenceActive = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest");
        referenceActive.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount()>0){
                    Map<String, Object> clienteMap = (Map<String, Object>) dataSnapshot.getValue();
                    if(clienteMap.get("Status") !=null){
                        String status = clienteMap.get("Status").toString();
                        switch (status) {
                            case "1":
                                //Iniciar lavado
                                comenzado = 1;
                                iniciarLavado();
                                break;
                            case "2":
                                //Terminando lavado
                                comenzado = 1;
                                terminarLavadoLavador();
                                break;
                            case "3":
                                //Terminando lavado, cliente terminó
                                terminarLavado();
                                break;
                        }
                    }
                }else{
                    // Unchecking the switch runs its listener if it was checked. While online,
                    // that listener also removes the GeoFire entry and sets activo to false in
                    // Firestore.
                    trabajando = 0;
                    txtConectado.setText(getResources().getString(R.string.title_desconectado_lavador));
                    mSC.setChecked(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Runs as soon as the read is started, not when it returns, so the status panel is visible
        // while the request loads.
        mCl.setVisibility(View.VISIBLE);
    }

    /**
     * A live listener on ClienteRequest/ClienteId. It acts only while clienteId is empty, so
     * repeated callbacks for the same client are ignored until eliminarLavado clears clienteId.
     */
    public void getClienteAsignado() {
        clienteAsignadoRef = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").child("ClienteId");
        clienteAsignadoRefListener = clienteAsignadoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && clienteId.equals("")) {
                    lavadorStatus = 1;
                    clienteId = dataSnapshot.getValue().toString();
                    // Writes this washer's id into Request/<clienteId>, so the client's request
                    // points back to the washer serving it.
                    DatabaseReference referenceMap = FirebaseDatabase.getInstance().getReference().child("Request").child(clienteId);
                    Map<String, Object> mMap = new HashMap<>();
                    mMap.put("LavadorId", lavadorId);

                    referenceMap.updateChildren(mMap);
                    // lavadorStatus is already 1 here, so this publish moves the washer from
                    // LavadoresActivos to LavadoresTrabajando at once and marks the Firestore
                    // document as trabajando.
                    if (mLastLocation != null)
                        onLocationChanged(mLastLocation);
                    getClienteAsignadoInfo();
                    getClienteAsignadoLocation();

                    txtConectado.setText(getResources().getString(R.string.title_ubicacion_cliente));
                    imgStatus.setImageResource(R.drawable.ic_bike_working);
                    // The availability switch is hidden for the whole request and is shown again
                    // only by eliminarLavado.
                    mSC.setVisibility(View.GONE);
                    imgStatus.setVisibility(View.VISIBLE);
                    terminado = 0;
                    isListening = true;
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    public void terminarLavado(){
        // Removing the previous listener first keeps a single listener on Status, so no status
        // value is handled twice by stacked listeners.
        if (terminarLavadoRefListener != null) {
            terminarLavadoRef.removeEventListener(terminarLavadoRefListener);
        }
        terminarLavadoRef = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").child("Status");
        // Every call replaces the listener on ClienteRequest/Status, and its first callback
        // delivers the current value at once. This is how a tap on "finish" is recorded:
        // terminarLavadoLavador sets banTerminado first, then a current Status of "1" is turned
        // into 2 here.
        terminarLavadoRefListener = terminarLavadoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                   // The local terminado holds the Status as text and hides the int field of the
                   // same name.
                   String terminado = String.valueOf(dataSnapshot.getValue());
                    // isListening is true only from an assignment in getClienteAsignado until the
                    // first terminal status (3, 4 or 5), which clears the flag, so the status is
                    // handled once per request.
                    if(isListening && !terminado.equals("")){
                        switch (terminado){
                            case "1":
                                // Only a finish tap on this screen (banTerminado 1, comenzado 0)
                                // writes Status 2. The Status 1 echo of the start tap arrives with
                                // banTerminado 0, and a replayed state has comenzado 1, so neither
                                // writes.
                                if(banTerminado == 1 && comenzado == 0){
                                    Map<String, Object> mMap = new HashMap<>();
                                    String dateFormat = new SimpleDateFormat("HH:mm:ss zzzz").format(Calendar.getInstance().getTime());
                                    DatabaseReference referenceMap = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest");
                                    mMap.put("Status",2);
                                    mMap.put("Terminado lavador",dateFormat);
                                    referenceMap.updateChildren(mMap);
                                }
                                break;
                            case "2":
                                break;
                            // Status 3 also stores the client's rating before archiving. Statuses
                            // 4 and 5 only archive.
                            case "3":
                                isListening = false;
                                calificacion();
                                eliminarLavado();

                                break;
                            case "4":
                                isListening = false;
                                eliminarLavado();
                                break;
                            case "5":
                                isListening = false;
                                eliminarLavado();
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Adds the request's Calificacion to the running sum in the washer's Firestore document and
     * counts one more wash. For example, a stored calificacion of 42 and lavadas of 10, with a new
     * rating of 5, become 47 and 11. The stored value is a sum, not an average.
     */
    public void calificacion() {
        FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    // When the request holds no rating, nothing is read or written.
                    if (map.get("Calificacion") != null) {
                        int calificacion = Integer.parseInt(map.get("Calificacion").toString());
                        mDocRefCalif = FirebaseFirestore.getInstance().document("lavadores/" + lavadorId);
                        mDocRefCalif.get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult(); //Documento obtenido
                                            // If either field is missing, both are overwritten
                                            // with this one rating and a count of 1, and the other
                                            // stored value is dropped.
                                            if (document.get("calificacion") != null && document.get("lavadas") != null) {
                                                int nota = Integer.parseInt(document.get("calificacion").toString());
                                                int lavado = Integer.parseInt(document.get("lavadas").toString());
                                                int calificacionTotal = nota + calificacion;
                                                int numeroLavadas = lavado + 1;
                                                //Actualizar información en Firestore
                                                Map<String, Object> califFinal = new HashMap<>();
                                                califFinal.put("calificacion", calificacionTotal);
                                                califFinal.put("lavadas", numeroLavadas);
                                                mDocRefCalif.update(califFinal).addOnCompleteListener(
                                                        new OnCompleteListener() {
                                                            @Override
                                                            public void onComplete(@NonNull Task task) {
                                                                if (task.isSuccessful()) {
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                );
                                            } else {
                                                //Actualizar información en Firestore
                                                Map<String, Object> califFinal = new HashMap<>();
                                                califFinal.put("calificacion", calificacion);
                                                califFinal.put("lavadas", 1);
                                                mDocRefCalif.update(califFinal).addOnCompleteListener(
                                                        new OnCompleteListener() {
                                                            @Override
                                                            public void onComplete(@NonNull Task task) {
                                                                if (task.isSuccessful()) {
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }
                                });
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Archives and clears the current request. The read below finishes later, but the state reset
     * after it runs at once. So clienteId, lavadorStatus and banTerminado are already cleared, and
     * the marker and route removed, before the history document is written.
     */
    public void eliminarLavado(){
        terminadoRef = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest");
        terminadoRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    // Day and month names are Spanish on every device, as the history screens
                    // read them.
                    String dateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("es")).format(Calendar.getInstance().getTime());
                    Map<String, Object> map = new HashMap<>();
                    Map<String, Object> historial = (Map<String, Object>) dataSnapshot.getValue();
                    // Timestamp peticion is copied for every status, as Peticion.
                    String peticion = historial.get("Timestamp peticion").toString();
                    CollectionReference cR = FirebaseFirestore.getInstance().collection("historial");

                    map.put("ClienteId", historial.get("ClienteId"));
                    map.put("LavadorId", lavadorId);
                    map.put("Fecha", dateFormat);
                    // Statuses 3 and 5 copy the wash details, while any other status keeps only
                    // ids, dates and status. Encerado and Llantas are copied only when they equal
                    // 1. For example, Status 4 gives ClienteId, LavadorId, Fecha, Peticion,
                    // Terminado cliente and Status.
                    if (Integer.valueOf(historial.get("Status").toString()).equals(3) || Integer.valueOf(historial.get("Status").toString()).equals(5)) {
                        if (Integer.valueOf(historial.get("Encerado").toString()).equals(1)) {
                            map.put("Encerado", historial.get("Encerado"));
                        }
                        if (Integer.valueOf(historial.get("Llantas").toString()).equals(1)) {
                            map.put("Llantas", historial.get("Llantas"));
                        }
                        map.put("Iniciado lavador",historial.get("Iniciado lavador"));
                        map.put("Terminado lavador", historial.get("Terminado lavador"));
                        map.put("Calificacion", historial.get("Calificacion"));
                        map.put("PrecioFinal", historial.get("PrecioFinal"));
                        map.put("lat",historial.get("lat"));
                        map.put("lng", historial.get("lng"));
                    }
                    map.put("Peticion", peticion);
                    map.put("Terminado cliente", historial.get("Terminado cliente"));
                    map.put("Status", historial.get("Status"));
                    // add creates a new document with a generated id, so each archived request
                    // becomes a separate entry, even for the same client.
                    cR.add(map);
                    /*Eliminar lavado de Realtime Database*/
                    terminadoRef.removeValue();
                    terminado = 0;
                    // By now clienteId is empty and trabajando is 1, so this publishes the washer
                    // back into LavadoresActivos with activo true.
                    onLocationChanged(mLastLocation);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // These resets do not wait for the read above. They put the screen back to no request
        // straight away.
        lavadorStatus = 0;
        banTerminado = 0;
        //Limpiar cliente
        clienteLatLng = null;
        eliminarPolylines();
        clienteId = "";
        //Actualizar mapa
        if (clienteMarker != null) {
            clienteMarker.remove();
        }
        //Elimina listeners de Firebase
        if (clienteAsignadoLocationRefListener != null) {
            clienteAsignadoLocationRef.removeEventListener(clienteAsignadoLocationRefListener);
        }
        //Ocultar cuadro con información del cliente y vaciar layout
        mCustomerInfo.setVisibility(View.GONE);
        customerNombre.setText("");
        customerTelefono.setText("");
        userProfile.setImageResource(R.drawable.ic_default_user);

        //Estado del lavador se cambia a "conectado"
        trabajando = 1;
        txtConectado.setText(getResources().getString(R.string.title_conectado_lavador));
        imgStatus.setVisibility(View.GONE);
        mSC.setChecked(true);
        mSC.setVisibility(View.VISIBLE);
        btnComenzarLavado.setImageResource(R.drawable.ic_start_lavado);
    }

    /**
     * A one-time read of usuarios/<clienteId>. Each field is shown only when it is present, and
     * the panel becomes visible on any successful read, even if every field is missing.
     */
    public void getClienteAsignadoInfo() {
        //Obtener la información del cliente
        FirebaseFirestore.getInstance().document("usuarios/" + clienteId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.getString("nombre") != null) {
                                String nombre = document.getString("nombre");
                                customerNombre.setText(nombre);
                            }
                            if (document.getString("celular") != null) {
                                String celular = document.getString("celular");
                                customerTelefono.setText(celular);
                            }
                            if (document.getString("profileUrl") != null) {
                                String imageP = document.getString("profileUrl");

                                Glide.with(getApplication()).load(imageP).apply(RequestOptions.circleCropTransform()).into(userProfile);
                                // The green circle background is set only when a photo URL exists,
                                // so a client without a photo keeps the plain default image.
                                userProfile.setBackgroundResource(R.drawable.circle_green);
                            }
                            mCustomerInfo.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    /**
     * Reads the client's GeoFire entry once. The l list holds latitude then longitude, and a
     * missing entry stays 0. The marker is placed only this once, so later moves of the client are
     * not shown. The route is redrawn from onLocationChanged as the washer moves.
     */
    public void getClienteAsignadoLocation() {
        FirebaseDatabase.getInstance().getReference().child("Request").child(clienteId).child("l").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    List<Object> map = (List<Object>) dataSnapshot.getValue();
                    double locationLat = 0;
                    double locationLng = 0;
                    if (map.get(0) != null) {
                        locationLat = Double.parseDouble(map.get(0).toString());
                    }
                    if (map.get(1) != null) {
                        locationLng = Double.parseDouble(map.get(1).toString());
                    }
                    clienteLatLng = new LatLng(locationLat, locationLng);
                    // The marker is kept in clienteMarker so that eliminarLavado can remove it
                    // when the request ends.
                    clienteMarker = mMap.addMarker(new MarkerOptions().position(clienteLatLng).title("Cliente").icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher)));
                    eliminarPolylines();
                    getRouteToClient(clienteLatLng);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void getRouteToClient(LatLng cliente) {
        // Before the first fix there is no start point. On the way to the client, onLocationChanged
        // asks for the route at that fix.
        if (mLastLocation == null) return;
        // Asks for a single biking route that avoids highways. The waypoints are the client's
        // point and then the washer's current fix. Results arrive in onRoutingSuccess or
        // onRoutingFailure.
        Routing routing = new Routing.Builder()
                .travelMode(AbstractRouting.TravelMode.BIKING)
                .withListener(this)
                .alternativeRoutes(false)
                .avoid(AbstractRouting.AvoidKind.HIGHWAYS)
                .waypoints(cliente, new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))
                .build();
        routing.execute();

    }

    /**
     * Without a location permission this returns before building the API client, so no location
     * updates start until the map is requested again after a grant.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        buildGoogleApiClient();
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapLoadedCallback(this);
        if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The layout params are changed in place: top alignment is dropped, the button is
            // aligned to the bottom, and 30 px margins are set on the right and bottom.
            layoutParams.setMargins(0, 0, 30, 30);

        }

    }

    /**
     * Zooms to level 18 and then attaches the request listeners. They are attached here, after the
     * map has loaded, because their callbacks add markers and routes to mMap.
     */
    @Override
    public void onMapLoaded() {
        mMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        // The assignment is read first, so that iniciarApp's restored state is not reset by it.
        getClienteAsignado();
        iniciarApp();
        terminarLavado();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(LavadorMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LavadorMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(final Location location) {
                // Seeds mLastLocation so that a switch toggle or a new assignment can publish and
                // route before the first periodic update arrives. The camera is not moved here.
                mLastLocation = location;
            }
        });

    }

    /**
     * connect answers asynchronously. onConnected then starts the periodic location updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Runs for every periodic update and also directly with mLastLocation. It moves the camera and
     * bearing, then publishes according to state. With no client and trabajando 1, the washer goes
     * into LavadoresActivos with activo true and trabajando false. With a client and lavadorStatus
     * 1, it goes into LavadoresTrabajando with activo false and trabajando true, and the route is
     * redrawn. In statuses 2 and 3, or when offline with no client, only the camera moves.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (getApplicationContext() != null && location != null) {
            mLastLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            updateCameraBearing(mMap, location.getBearing());

            DatabaseReference refAvailable = FirebaseDatabase.getInstance().getReference("LavadoresActivos");
            DatabaseReference refWorking = FirebaseDatabase.getInstance().getReference("LavadoresTrabajando");
            GeoFire geoFireAvailable = new GeoFire(refAvailable);
            GeoFire geoFireWorking = new GeoFire(refWorking);

            Map<String, Object> mapaLavador = new HashMap<>();
            mapaLavador.put("lat", mLastLocation.getLatitude());
            mapaLavador.put("lng", mLastLocation.getLongitude());



            switch (clienteId) {
                case "":
                    //No hay cliente asignado, el lavador está libre
                    if (trabajando == 1) {
                        //Administrar listado de lavadores disponibles
                        geoFireWorking.removeLocation(lavadorId);
                        geoFireAvailable.setLocation(lavadorId, new GeoLocation(location.getLatitude(), location.getLongitude()));

                        //Administrar lavadores disponibles en Firestore
                        mapaLavador.put("activo", true);
                        mapaLavador.put("trabajando", false);
                        mDocRef.update(mapaLavador);
                    }
                    break;
                default:
                    if (lavadorStatus == 1) {
                        //Si existe cliente asignado, el lavador está trabajando
                        geoFireAvailable.removeLocation(lavadorId);
                        geoFireWorking.setLocation(lavadorId, new GeoLocation(location.getLatitude(), location.getLongitude()));

                        //Administrar lavadores disponibles en Firestore
                        mapaLavador.put("activo", false);
                        mapaLavador.put("trabajando", true);
                        mDocRef.update(mapaLavador);

                        if (clienteLatLng != null) {
                            eliminarPolylines();
                            getRouteToClient(clienteLatLng);
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Keeps the current target, zoom and tilt and changes only the bearing, animating from the
     * position that the moveCamera call just set.
     */
    private void updateCameraBearing(GoogleMap googleMap, float bearing) {
        if (googleMap == null) return;
        CameraPosition camPos = CameraPosition
                .builder(
                        googleMap.getCameraPosition() // current Camera
                )
                .bearing(bearing)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Both intervals are 2000 ms, so fixes arrive at most every two seconds. Each one reaches
        // onLocationChanged and, with a client in status 1, requests a new route.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ActivityCompat.checkSelfPermission(LavadorMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LavadorMapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LavadorMapActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stops the location updates and removes the washer from LavadoresActivos. The Firestore
     * document changes only if unchecking the switch runs its listener. The status text and switch
     * are reset only when no request is in progress, so a washer in the middle of a request keeps
     * the request display.
     */
    private void desconectarLavador() {
        if (mGoogleApiClient != null) // null when the map never got the location permission
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        DatabaseReference refAvailable = FirebaseDatabase.getInstance().getReference("LavadoresActivos");
        GeoFire geoFire = new GeoFire(refAvailable);
        geoFire.removeLocation(lavadorId);
        trabajando = 0;
        if (lavadorStatus == 0) {
            txtConectado.setText(getResources().getString(R.string.title_desconectado_lavador));
            mSC.setChecked(false);
        }
    }

    /**
     * On a grant, the map is requested, and onMapReady then starts location updates. On a denial,
     * only a toast is shown, and the map is never requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mapFragment.getMapAsync(this);
                } else {
                    Toast.makeText(this, "Los permisos deben ser otorgados para el funcionamiento de la app", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back on screen: the activity publishes the location again itself.
        stopService(new Intent(this, ServicioUbicacion.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while available with no client: the service keeps publishing the
        // location and notifies when a request arrives.
        if (trabajando == 1 && clienteId.equals("")) {
            startService(new Intent(this, ServicioUbicacion.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen stops listening, so only the live one archives the wash. Both
        // listeners are attached together in onMapLoaded.
        mDocRefListener.remove();
        if (clienteAsignadoRefListener != null) {
            clienteAsignadoRef.removeEventListener(clienteAsignadoRefListener);
            terminarLavadoRef.removeEventListener(terminarLavadoRefListener);
        }
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Shows the routing library's message when there is one, and otherwise a generic retry
     * message. The previous route stays on the map.
     */
    @Override
    public void onRoutingFailure(RouteException e) {
        if (e != null) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Algo salió mal, intenta de nuevo.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRoutingStart() {

    }

    /**
     * Removes the previous lines and draws each returned route. Line width grows with the index:
     * route 0 is 10 px and route 1 is 13 px. Every route takes the single COLORS entry.
     */
    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int i) {
        if (polylines.size() > 0) { //Si existen polilineas
            for (Polyline poly : polylines) {
                poly.remove();
            }
        }

        polylines = new ArrayList<>();
        //Dibujar la ruta
        for (int j = 0; j < route.size(); j++) {
            int colorIndex = j % COLORS.length;

            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(getResources().getColor(COLORS[colorIndex]));
            polyOptions.width(10 + j * 3);
            polyOptions.addAll(route.get(j).getPoints());
            Polyline polyline = mMap.addPolyline(polyOptions);


            polylines.add(polyline);
        }
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Removes each line from the map and empties the same list object, which onRoutingSuccess then
     * refills.
     */
    private void eliminarPolylines() {
        for (Polyline line : polylines) {
            line.remove();
        }
        polylines.clear();
    }
    /**
     * Returns false for every item. Drawer selections are handled by the listener installed in
     * setUpDrawerContent.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }
}
