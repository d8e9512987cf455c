/*
 * Robolectric tests for the customer's map screen cover the drawer and sign-out, picking the
 * nearest listed washer, pricing and writing the order, and following an order through
 * cancellation, finishing, rating and PayPal payment. casa seeds a signed-in customer with a
 * stored session, launches through the login screen and delivers one fix. activo lists a washer
 * under LavadoresActivos through GeoFire, and click clicks and then idles. activo and click are
 * public static so the end-to-end and service tests can import them.
 */
package com.tellalio.www.tellalio.Usuario;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.tellalio.www.tellalio.History.HistoryActivity;
import com.tellalio.www.tellalio.LoginActivity;
import com.tellalio.www.tellalio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsuarioMapActivityTest {
    /**
     * Set by casa; the customer's uid keys Request/<uid> and the photo path.
     */
    private String uid;

    /** The customer's home, reached from the launcher with a stored customer session. */
    private UsuarioMapActivity casa() {
        red(true, true);
        permitirUbicacion();
        uid = cuenta("ana@correo.mx", "secreto1");
        usuario(uid, "Ana", "5512345678");
        sesion(1);
        UsuarioMapActivity home = siguiente(lanzar(), UsuarioMapActivity.class);
        ubicacion(19.4326, -99.1332);
        return home;
    }

    public static void activo(String lavador, double lat, double lng) {
        // Written through GeoFire so the entry has the g and l fields that a GeoFire query reads.
        new GeoFire(FirebaseDatabase.getInstance().getReference("LavadoresActivos")).setLocation(lavador, new GeoLocation(lat, lng));
        idle();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static Intent menu(Activity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
        // peekNextStartedActivity leaves the intent queued, so siguiente can still take the same
        // launch afterwards.
        return shadowOf(home).peekNextStartedActivity();
    }

    @Test
    public void inicioDelCliente() {
        UsuarioMapActivity home = casa();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana", ((TextView) header.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("5512345678", ((TextView) header.findViewById(R.id.txtTelefono)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.btnComenzarATrabajar).getVisibility());
        Object foto = header.findViewById(R.id.imageView).getTag();
        // The image loader's request, read by reflection from the view's tag, must point at the
        // file named after the uid.
        assertEquals("file:///foto/" + uid + ".jpg", ReflectionHelpers.getField(foto, "model"));
        assertEquals(new LatLng(19.4326, -99.1332), home.mMap.getCameraPosition().target);

        menu(home, R.id.nav_ver_cuenta);
        siguiente(home, UsuarioDataActivity.class);
        menu(home, R.id.nav_ayuda);
        siguiente(home, UsuarioAyudaActivity.class);
        assertEquals("ClienteId", menu(home, R.id.nav_mis_lavados).getStringExtra("tipo"));
        siguiente(home, HistoryActivity.class);

        menu(home, R.id.nav_cerrar_sesion);
        // Signing out empties the whole isLogin file and the auth state, and finishes the screen
        // before the login screen opens.
        assertTrue(app().getSharedPreferences("isLogin", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
        siguiente(home, LoginActivity.class);
    }

    @Test
    public void pedirAlLavadorMasCercano() {
        UsuarioMapActivity home = casa();
        // Listed in key order, the nearest comes second.
        activo("luis", 19.5000, -99.2000);
        activo("pedro", 19.4330, -99.1330);
        click(home, R.id.autoGrande);
        click(home, R.id.enceradoExpress);
        // The expected price is the sum of the two integer resources for the choices made: large
        // car plus express wax.
        int precio = home.getResources().getInteger(R.integer.precio_grande) + home.getResources().getInteger(R.integer.precio_encerado);
        assertEquals("$" + precio + " MXN", ((TextView) home.findViewById(R.id.precioFinal)).getText().toString());

        click(home, R.id.btnPedir);
        assertEquals(Arrays.asList(19.4326, -99.1332), leer("Request/" + uid + "/l"));
        Map<?, ?> peticion = (Map<?, ?>) leer("Lavadores/pedro/ClienteRequest");
        assertEquals(uid, peticion.get("ClienteId"));
        // Tipo 3 is what autoGrande sets; Encerado 1 and Llantas 0 record the chosen extras.
        assertEquals(3, peticion.get("Tipo"));
        assertEquals(1, peticion.get("Encerado"));
        assertEquals(0, peticion.get("Llantas"));
        assertEquals(precio, peticion.get("PrecioFinal"));
        assertEquals(0, peticion.get("Status"));
        // The request time is HH:mm:ss followed by a zone name.
        assertTrue(peticion.get("Timestamp peticion").toString().matches("\\d\\d:\\d\\d:\\d\\d .+"));
        assertEquals(19.4326, peticion.get("lat"));
        assertEquals(-99.1332, peticion.get("lng"));
        // Only the nearest washer gets the request; the farther one gets no node at all.
        assertNull(leer("Lavadores/luis"));
        assertEquals(View.GONE, home.findViewById(R.id.mPedir).getVisibility());
    }

    @Test
    public void reglasDelPedido() {
        UsuarioMapActivity home = casa();
        // No washer listed: a toast, and nothing is written.
        click(home, R.id.btnPedir);
        assertEquals("No hay lavadores disponibles.", ShadowToast.getTextOfLatestToast());
        assertNull(leer("Request"));
        assertNull(leer("Lavadores"));

        // Cancelled while the washer is on the way.
        activo("luis", 19.4330, -99.1330);
        click(home, R.id.btnPedir);
        click(home, R.id.btnCancelarLavado);
        // Cancelling writes Status 4 into the washer's request and shows a closing text until the
        // node is removed.
        assertEquals(4, leer("Lavadores/luis/ClienteRequest/Status"));
        assertEquals("Cerrando tu lavado", ((TextView) home.findViewById(R.id.txtStatusLavado)).getText().toString());
        // The washer's app archives and removes it: the order form returns.
        FirebaseDatabase.getInstance().getReference("Lavadores/luis/ClienteRequest").removeValue();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mPedir).getVisibility());
        assertNull(leer("Request/" + uid));

        // Finished (2): stars and pay; a payment not approved leaves it pending (5).
        click(home, R.id.autoGrande);
        click(home, R.id.btnPedir);
        FirebaseDatabase.getInstance().getReference("Lavadores/luis/ClienteRequest/Status").setValue(2);
        idle();
        // The app opened again, the washer away from their screen: the order is still followed.
        home = siguiente(lanzar(), UsuarioMapActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.mCalificar).getVisibility());
        click(home, R.id.tresEstrellas);
        click(home, R.id.btnPagarLavado);
        Intent pago = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), pago.getComponent().getClassName());
        // A cancelled PayPal result sets Status 5 but still stores the stars and the customer's
        // finish time.
        shadowOf(home).receiveResult(pago, Activity.RESULT_CANCELED, null);
        idle();
        Map<?, ?> peticion = (Map<?, ?>) leer("Lavadores/luis/ClienteRequest");
        assertEquals(5, peticion.get("Status"));
        assertEquals(3, peticion.get("Calificacion"));
        assertNotNull(peticion.get("Terminado cliente"));

        // Archived by the washer's app: the next order is written and charged at the form's price.
        FirebaseDatabase.getInstance().getReference("Lavadores/luis/ClienteRequest").removeValue();
        idle();
        click(home, R.id.btnPedir);
        int precio = home.getResources().getInteger(R.integer.precio_sedan);
        // autoGrande was chosen for the previous order, yet the sedan price alone is expected, so
        // the form returns to its default once an order is archived.
        assertEquals(precio, leer("Lavadores/luis/ClienteRequest/PrecioFinal"));
        FirebaseDatabase.getInstance().getReference("Lavadores/luis/ClienteRequest/Status").setValue(2);
        idle();
        click(home, R.id.btnPagarLavado);
        pago = shadowOf(home).getNextStartedActivityForResult().intent;
        // The payment amount must match the new order's price, not the earlier one's.
        assertEquals("" + precio, ((PayPalPayment) pago.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().opt("amount"));
    }
}
