/*
 * Robolectric tests drive the washer's map screen against Firebase state seeded by the Fixtures
 * helpers. They then check what the screen wrote to the Realtime Database paths and to the
 * Firestore washer document. preparar seeds an account, a washer record and a stored session, and
 * keeps the uid. abrir runs preparar only while uid is still null, then keeps the
 * ActivityController in control so a test can recreate or destroy the screen. pedir and cerrar
 * write the customer's side of ClienteRequest directly, so each test plays both roles, and each
 * write ends with idle() so the listeners run before the assertions.
 */
package com.tellalio.www.tellalio.Lavador;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellalio.www.tellalio.History.HistoryActivity;
import com.tellalio.www.tellalio.LoginActivity;
import com.tellalio.www.tellalio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The washer's home and serving a wash (the washer's side; the request is written as the customer's app writes it). */
@RunWith(RobolectricTestRunner.class)
public class LavadorMapActivityTest {
    /**
     * Set by preparar, and abrir checks it for null, so a test that seeds first (reinicio) is not
     * seeded twice; it keys every path asserted here: LavadoresActivos, LavadoresTrabajando,
     * Lavadores/<uid>/ClienteRequest and lavadores/<uid>.
     */
    private String uid;
    /**
     * Replaced on each abrir, so after reinicio's second abrir it controls the new screen, not the
     * destroyed one.
     */
    private ActivityController<LavadorMapActivity> control;

    /** A verified washer with a stored session. */
    private void preparar() {
        red(true, true);
        permitirUbicacion();
        uid = cuenta("luis@tellalio.mx", "secreto1");
        lavador(uid, true);
        // Type 2 is the washer session; LoginActivityTest shows it leads to LavadorMapActivity
        // when the washer document is verified.
        sesion(2);
    }

    /** The washer's home, reached from LoginActivity. */
    private LavadorMapActivity abrir() {
        if (uid == null) {
            preparar();
        }
        control = arrancar(lanzar(), LavadorMapActivity.class);
        return control.get();
    }

    /**
     * Reads one field of the washer's Firestore document and waits for it through result, so
     * fields such as activo, calificacion and lavadas can be asserted right after the screen
     * writes them.
     */
    private Object doc(String field) {
        return result(FirebaseFirestore.getInstance().document("lavadores/" + uid).get()).get(field);
    }

    /**
     * Covers the drawer header, the online switch, the two menu targets, a rotation while online
     * and signing out while online. Turning the switch on publishes [lat, lng] under l with activo
     * true; turning it off removes the node and sets activo false.
     */
    @Test
    public void home() {
        LavadorMapActivity a = abrir();
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertEquals("Luis Pérez", ((TextView) nav.getHeaderView(0).findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("5511112222", ((TextView) nav.getHeaderView(0).findViewById(R.id.txtTelefono)).getText().toString());

        SwitchCompat sw = a.findViewById(R.id.btnTrabajar);
        sw.performClick();
        // The switch is turned on before any fix, and the node is asserted only after ubicacion
        // has delivered one.
        ubicacion(19.43, -99.13);
        idle();
        assertEquals(List.of(19.43, -99.13), leer("LavadoresActivos/" + uid + "/l"));
        assertEquals(true, doc("activo"));
        sw.performClick();
        idle();
        assertNull(leer("LavadoresActivos/" + uid));
        assertEquals(false, doc("activo"));

        nav.getMenu().performIdentifierAction(R.id.nav_ver_cuenta, 0);
        siguiente(a, LavadorDataActivity.class);
        nav.getMenu().performIdentifierAction(R.id.nav_mis_lavados, 0);
        // The history screen gets the side to filter by through the tipo extra: LavadorId here,
        // and ClienteId from the customer's drawer.
        assertEquals("LavadorId", siguiente(a, HistoryActivity.class).getIntent().getStringExtra("tipo"));
        // Rotated while online: the new screen starts offline, the old one no longer publishes.
        sw.performClick();
        control.recreate();
        idle();
        // Clears the services recorded so far, so the getNextStartedService check at the end sees
        // only services started after the recreate.
        shadowOf(app()).clearStartedServices();
        ubicacion(19.44, -99.14);
        // A fix after the recreate must publish nothing, because the new screen starts with the
        // switch off.
        assertNull(leer("LavadoresActivos/" + uid));
        a = control.get();
        nav = a.findViewById(R.id.nav_view);
        ((SwitchCompat) a.findViewById(R.id.btnTrabajar)).performClick();
        ubicacion(19.43, -99.13);
        assertNotNull(leer("LavadoresActivos/" + uid));
        nav.getMenu().performIdentifierAction(R.id.nav_cerrar_sesion, 0); // while online
        siguiente(a, LoginActivity.class);
        // Destroyed after signing out: a later fix must not republish the node or start a service,
        // and activo stays false.
        control.pause().stop().destroy();
        ubicacion(19.44, -99.14);
        assertNull(leer("LavadoresActivos/" + uid));
        assertEquals(false, doc("activo"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(app().getSharedPreferences("isLogin", Context.MODE_PRIVATE).contains("isLogged"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** A customer's request for this washer, as the customer's app writes it. */
    private void pedir(String cid, int status) {
        usuario(cid, "Ana", "5533334444");
        // The customer's point is written through GeoFire under Request/<cid>, in the format the
        // washer's screen reads.
        new GeoFire(FirebaseDatabase.getInstance().getReference("Request")).setLocation(cid, new GeoLocation(19.45, -99.15));
        Map<String, Object> p = new HashMap<>();
        p.put("ClienteId", cid);
        // Read back in lavado: Encerado 1 shows as a checked wax box, Llantas 0 as an unchecked
        // tyre box, and PrecioFinal 250 as "$250 MXN".
        p.put("Tipo", 2);
        p.put("Encerado", 1);
        p.put("Llantas", 0);
        p.put("PrecioFinal", 250);
        p.put("Status", status);
        p.put("Timestamp peticion", "10:00:00 Central Standard Time");
        p.put("lat", 19.45);
        p.put("lng", -99.15);
        // setValue replaces the whole ClienteRequest node, so each call starts a fresh request
        // with nothing left over from an earlier one.
        FirebaseDatabase.getInstance().getReference("Lavadores/" + uid + "/ClienteRequest").setValue(p);
        idle();
    }

    /** The customer closes the request with the given Status and rating. */
    private void cerrar(int status, Integer estrellas) {
        Map<String, Object> m = new HashMap<>();
        m.put("Status", status);
        m.put("Calificacion", estrellas);
        m.put("Terminado cliente", "10:30:00 Central Standard Time");
        // updateChildren merges into the existing request, keeping ClienteId, PrecioFinal and the
        // washer's timestamps. A null rating, as in cierres, removes any Calificacion child,
        // because a null value in an updateChildren map deletes that child.
        FirebaseDatabase.getInstance().getReference("Lavadores/" + uid + "/ClienteRequest").updateChildren(m);
        idle();
    }

    private static GoogleMap mapa(LavadorMapActivity a) {
        // getMapAsync hands the map to a callback, so this one-element array carries it out of the
        // lambda. idle() runs the callback before returning; if the callback never runs, the
        // method returns null.
        final GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        idle();
        return m[0];
    }

    /**
     * Reads the whole historial collection, so the counts include every wash archived during the
     * test.
     */
    private static List<DocumentSnapshot> historial() {
        return result(FirebaseFirestore.getInstance().collection("historial").get()).getDocuments();
    }

    /**
     * Follows one request from arrival to closure. The customer panel, marker and route appear,
     * and the washer moves from LavadoresActivos to LavadoresTrabajando. One button is pressed
     * twice for Status 1 and then 2, and the customer's close with 3 archives the request and
     * updates the totals.
     */
    @Test
    public void lavado() {
        LavadorMapActivity a = abrir();
        ((SwitchCompat) a.findViewById(R.id.btnTrabajar)).performClick();
        ubicacion(19.43, -99.13);
        pedir("cliente1", 0);

        assertEquals(View.VISIBLE, a.findViewById(R.id.userInformation).getVisibility());
        assertEquals("Ana", ((TextView) a.findViewById(R.id.txtNombreUsuarioSettings)).getText().toString());
        assertEquals("5533334444", ((TextView) a.findViewById(R.id.txtPhoneUsuarioSettings)).getText().toString());
        GoogleMap map = mapa(a);
        // The marker and polyline lists come from private fields of the map object via reflection,
        // not from the GoogleMap API.
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals("Cliente", markers.get(0).getTitle());
        assertEquals(19.45, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "polylines")).size());
        // Accepting writes the washer's uid into the customer's Request node; that is how the
        // customer side learns its washer.
        assertEquals(uid, leer("Request/cliente1/LavadorId"));
        ubicacion(19.44, -99.14);
        assertEquals(List.of(19.44, -99.14), leer("LavadoresTrabajando/" + uid + "/l"));
        assertNull(leer("LavadoresActivos/" + uid));

        a.findViewById(R.id.btnCheckWash).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("$250 MXN", ((TextView) d.findViewById(R.id.precioFinal)).getText().toString());
        assertTrue(((CheckBox) d.findViewById(R.id.enceradoExpress)).isChecked());
        assertFalse(((CheckBox) d.findViewById(R.id.brilloLlantas)).isChecked());

        String req = "Lavadores/" + uid + "/ClienteRequest/";
        // The same button moves the wash forward: the first press sets Status 1 with "Iniciado
        // lavador", the second sets Status 2 with "Terminado lavador".
        a.findViewById(R.id.btnComenzarTrabajo).performClick();
        idle();
        assertEquals(1, leer(req + "Status"));
        assertNotNull(leer(req + "Iniciado lavador"));
        a.findViewById(R.id.btnComenzarTrabajo).performClick();
        idle();
        assertEquals(2, leer(req + "Status"));
        assertNotNull(leer(req + "Terminado lavador"));

        control.recreate(); // rotated mid-wash
        a = control.get();
        idle();
        // The close arrives after the rotation, so the recreated screen must still be listening
        // for Status 3 to archive it.
        cerrar(3, 5);
        assertEquals(1, historial().size());
        DocumentSnapshot h = historial().get(0);
        assertEquals("cliente1", h.get("ClienteId"));
        assertEquals(uid, h.get("LavadorId"));
        assertEquals(3, h.get("Status"));
        assertEquals(250, h.get("PrecioFinal"));
        assertEquals(5, h.get("Calificacion"));
        assertNotNull(h.get("Fecha"));
        // With no earlier totals, one paid five-star wash leaves calificacion 5 and lavadas 1.
        assertEquals(5, doc("calificacion"));
        assertEquals(1, doc("lavadas"));
        // After archiving, the request node is gone and the washer is listed as available again.
        assertNull(leer("Lavadores/" + uid));
        assertNotNull(leer("LavadoresActivos/" + uid));
        assertEquals(View.GONE, a.findViewById(R.id.userInformation).getVisibility());
    }

    private static String estado(LavadorMapActivity a) {
        return ((TextView) a.findViewById(R.id.txtTrabajar)).getText().toString();
    }

    /** A new home restores the state from ClienteRequest's Status: 1 washing, 2 waiting for the client. */
    @Test
    public void reinicio() {
        // The request with Status 1 exists before the screen first reads it. abrir skips preparar
        // here because uid is already set.
        preparar();
        pedir("cliente1", 1);
        LavadorMapActivity a = abrir(); // before the phone's first fix
        assertEquals("Lavando", estado(a));
        a.findViewById(R.id.btnComenzarTrabajo).performClick();
        idle();
        assertEquals(2, leer("Lavadores/" + uid + "/ClienteRequest/Status"));
        control.pause().stop().destroy(); // Back
        // The second abrir must read Status 2 and show the waiting text without any further
        // action.
        a = abrir();
        assertEquals("Esperando la respuesta del cliente", estado(a));
        cerrar(3, 5);
        assertEquals(1, historial().size());
    }

    private static DocumentSnapshot archivo(String cid) {
        // Takes the first historial document for that customer; if none was archived, get(0) on
        // the empty list throws IndexOutOfBoundsException.
        return result(FirebaseFirestore.getInstance().collection("historial").whereEqualTo("ClienteId", cid).get()).getDocuments().get(0);
    }

    /** Cancelled (4) keeps the short form, pending (5) the full one; only paid (3) adds to the totals. */
    @Test
    public void cierres() {
        // Totals are seeded at 14 and 3 so each close can be checked against them. Closes with
        // Status 4 and 5 leave them as they are; Status 3 with 5 stars gives 14+5=19 and 3+1=4.
        LavadorMapActivity a = abrir();
        Map<String, Object> totales = new HashMap<>();
        totales.put("calificacion", 14);
        totales.put("lavadas", 3);
        result(FirebaseFirestore.getInstance().document("lavadores/" + uid).update(totales));
        ((SwitchCompat) a.findViewById(R.id.btnTrabajar)).performClick();
        ubicacion(19.43, -99.13);

        pedir("cliente1", 0);
        cerrar(4, null);
        assertEquals(4, archivo("cliente1").get("Status"));
        // A cancelled request is archived without PrecioFinal.
        assertNull(archivo("cliente1").get("PrecioFinal"));
        pedir("cliente2", 0);
        cerrar(5, 4);
        assertEquals(5, archivo("cliente2").get("Status"));
        assertEquals(250, archivo("cliente2").get("PrecioFinal"));
        assertEquals(14, doc("calificacion"));
        assertEquals(3, doc("lavadas"));
        pedir("cliente3", 0);
        cerrar(3, 5);
        assertEquals(19, doc("calificacion"));
        assertEquals(4, doc("lavadas"));
        assertEquals(3, historial().size());
        assertNull(leer("Lavadores/" + uid));
        assertNotNull(leer("LavadoresActivos/" + uid));
    }

    @Test
    public void sinRed() {
        // The network is turned off after the screen has opened, so the failure shows when going
        // online, not at launch.
        LavadorMapActivity a = abrir();
        red(false, false);
        ((SwitchCompat) a.findViewById(R.id.btnTrabajar)).performClick();
        ubicacion(19.43, -99.13);
        assertEquals("Error de conexión", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertNull(leer("LavadoresActivos/" + uid));
        assertEquals(false, doc("activo"));
    }
}
