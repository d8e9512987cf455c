/*
 * A background service for a signed-in washer that publishes live location through GeoFire.
 * Location is requested every 2 seconds at high accuracy once the Google API client connects.
 * onStartCommand arms publishing and listens on Lavadores/<uid>/ClienteRequest/ClienteId. While
 * that value exists, each fix goes under "LavadoresTrabajando" and a notification opens the washer
 * map; otherwise each fix goes under "LavadoresActivos". onDestroy stops updates, detaches the
 * listener and removes the washer from the active set.
 */
package com.tellalio.www.tellalio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;

public class ServicioUbicacion extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks {
    private GoogleApiClient mGoogleApiClient;
    private String lavadorId;
    private DatabaseReference mPeticionLavado;
    private ValueEventListener mPeticionLavadoListener;
    private PendingIntent openMap;
    /**
     * Each GeoFire instance writes to one of the two Realtime Database nodes, keyed by the
     * washer's uid.
     */
    private GeoFire geoFireActivos, geoFireTrabajando;
    private DatabaseReference lavadoresActivosRef, lavadoresTrabajandoRef;
    private Location mLastLocation;
    /**
     * flag is 1 while location may be published and 0 otherwise. clienteId is 0 while the washer
     * is free and 1 while a client request exists; it holds no client identifier.
     */
    private int flag, clienteId;

    @Override
    public void onCreate() {
        super.onCreate();

        lavadoresActivosRef = FirebaseDatabase.getInstance().getReference("LavadoresActivos");
        lavadoresTrabajandoRef = FirebaseDatabase.getInstance().getReference("LavadoresTrabajando");
        geoFireActivos = new GeoFire(lavadoresActivosRef);
        geoFireTrabajando = new GeoFire(lavadoresTrabajandoRef);
        openMap = PendingIntent.getActivity(this, 0, new Intent(this, LavadorMapActivity.class), 0);
        // Assumes a Firebase user is signed in when the service is created.
        lavadorId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The notification below posts to the "default" channel, which must exist from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("default", "Lavados", NotificationManager.IMPORTANCE_HIGH));
        }
        // Location updates start only in onConnected, after this asynchronous connect succeeds.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        // Both the normal and fastest interval are 2000 ms, so fixes arrive about every 2 seconds.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start marks the washer as free and enables publishing before the request listener
        // is attached.
        flag = 1;
        clienteId = 0;
        esperarLavado();

        return super.onStartCommand(intent, flags, startId);
    }

    public void esperarLavado() {
        // This path exists only while a client request is assigned to this washer.
        mPeticionLavado = FirebaseDatabase.getInstance().getReference().child("Lavadores").child(lavadorId).child("ClienteRequest").child("ClienteId");
        mPeticionLavadoListener = mPeticionLavado.addValueEventListener(new ValueEventListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ServicioUbicacion.this, "default")
                            .setSmallIcon(R.mipmap.logo_splash)
                            .setContentTitle("Lavado requerido")
                            .setContentText("Tienes un lavado en curso. ¡Ve al domicilio!")
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setSound(sonido)
                            .setVibrate(new long[]{1000, 2000, 3000, 4000})
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setContentIntent(openMap)
                            .setAutoCancel(true);

                    // Set before republishing, so the last known fix moves from the active set to
                    // the working set immediately instead of waiting up to 2 seconds for the next
                    // fix.
                    clienteId = 1;
                    if (mLastLocation != null) {
                        onLocationChanged(mLastLocation);
                    }

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ServicioUbicacion.this);
                    // Notification id 1 is fixed, so a new request replaces the previous
                    // notification rather than stacking.
                    notificationManager.notify(1, builder.build());

                } else {
                    // The request was closed and removed: the washer is free again.
                    clienteId = 0;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Publishing is disabled first so a fix that arrives late cannot write the location back
        // after it is removed.
        flag = 0;
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mPeticionLavado.removeEventListener(mPeticionLavadoListener);
        mPeticionLavado = null;
        GeoFire geoFire = new GeoFire(lavadoresActivosRef);
        // A new GeoFire on the same active node removes this washer's entry there.
        geoFire.removeLocation(lavadorId);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes before onStartCommand or after onDestroy are ignored and not even stored.
        if (flag == 1) {
            mLastLocation = location;
            switch (clienteId) {
                // Each case removes the washer from the other set before writing, so the washer is
                // listed in only one set at a time. For example, with clienteId 1 the fix is
                // written under LavadoresTrabajando/<uid> and LavadoresActivos/<uid> is removed.
                case 0:
                    geoFireTrabajando.removeLocation(lavadorId);
                    geoFireActivos.setLocation(lavadorId, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    break;
                case 1:
                    geoFireActivos.removeLocation(lavadorId);
                    geoFireTrabajando.setLocation(lavadorId, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    break;
            }
        }
    }
}
