package com.tellalio.www.tellalio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** What the tests set up: the phone (network, permissions, location) and data written through Firebase's API. */
public final class Fixtures {
    private Fixtures() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is posted to the main thread: Firebase listeners, tasks, map callbacks. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The screen that `from` started, as the system would start it: checks its class, creates it
     * with the intent it was given and runs what it posted.
     */
    public static <T extends Activity> T siguiente(Activity from, Class<T> expected) {
        return arrancar(from, expected).get();
    }

    /** As siguiente, but returns the screen's controller, for rotating or closing it. */
    public static <T extends Activity> ActivityController<T> arrancar(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /** Launches the app as the launcher does. */
    public static LoginActivity lanzar() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /** A stored session of the given type (1 customer, 2 washer), as LoginActivity keeps it. */
    public static void sesion(int type) {
        app().getSharedPreferences("isLogin", Context.MODE_PRIVATE).edit().putBoolean("isLogged", true).putInt("type", type).commit();
    }

    public static <T> T result(Task<T> task) {
        idle();
        return task.getResult();
    }

    /** The phone's WIFI and mobile networks, connected or not. */
    public static void red(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, red(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, red(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
    }

    private static NetworkInfo red(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Robolectric leaves the type name empty; Android names it.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    public static void permitirUbicacion() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix, delivered to whoever listens; the clock moves on 2 s so the next fix is not dropped. */
    public static void ubicacion(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A signed-in account; returns its uid. */
    public static String cuenta(String email, String password) {
        return result(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)).getUser().getUid();
    }

    public static void usuario(String uid, String nombre, String celular) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("nombre", nombre);
        doc.put("ext", "+52");
        doc.put("celular", celular);
        doc.put("profileUrl", "file:///foto/" + uid + ".jpg");
        result(FirebaseFirestore.getInstance().document("usuarios/" + uid).set(doc));
    }

    /** Washers are made by hand in Firestore: nothing in the app creates them. */
    public static void lavador(String uid, boolean verificado) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("nombre", "Luis");
        doc.put("apellidoP", "Pérez");
        doc.put("ext", "+52");
        doc.put("celular", "5511112222");
        doc.put("profileUrl", "file:///foto/" + uid + ".jpg");
        doc.put("verificado", verificado);
        doc.put("activo", false);
        doc.put("trabajando", false);
        result(FirebaseFirestore.getInstance().document("lavadores/" + uid).set(doc));
    }

    /** The Realtime Database value at path now, read as the app reads it. */
    public static Object leer(String path) {
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                valor[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return valor[0];
    }

    /** What PaymentActivity returns for a payment in the given state. */
    public static Intent pago(String state) {
        ProofOfPayment proof = ReflectionHelpers.callConstructor(ProofOfPayment.class,
                ClassParameter.from(String.class, state), ClassParameter.from(String.class, "PAY-1"),
                ClassParameter.from(String.class, "2026-01-01T10:00:00Z"), ClassParameter.from(String.class, "sale"),
                ClassParameter.from(String.class, null));
        PaymentConfirmation confirmation = ReflectionHelpers.callConstructor(PaymentConfirmation.class,
                ClassParameter.from(String.class, "mock"),
                ClassParameter.from(PayPalPayment.class, new PayPalPayment(new BigDecimal(100), "MXN", "Lavado", PayPalPayment.PAYMENT_INTENT_SALE)),
                ClassParameter.from(ProofOfPayment.class, proof));
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation);
    }
}
