/*
 * A single Robolectric test runs both sides in one process: the washer's and the customer's map
 * screens share the same Firebase state. The signed-in account is switched before each launch.
 * Data flows from the customer's order into Lavadores/<washer>/ClienteRequest, then through the
 * washer's Status updates and the customer's rating and PayPal payment, and ends in a historial
 * record with updated washer totals. The customer's screen is recreated, relaunched and rebuilt
 * from saved state to check that it keeps following the order.
 */
package com.tellalio.www.tellalio;

import static com.tellalio.www.tellalio.Fixtures.*;
import static com.tellalio.www.tellalio.Usuario.UsuarioMapActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;
import com.tellalio.www.tellalio.Usuario.UsuarioMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Serving a wash with both sides: a customer's order served by an online washer, rated, paid and archived. */
@RunWith(RobolectricTestRunner.class)
public class PedidoEndToEndTest {
    @Test
    public void pedidoServidoCalificadoYPagado() {
        red(true, true);
        permitirUbicacion();
        String lavadorUid = cuenta("luis@correo.mx", "secreto1");
        lavador(lavadorUid, true);
        Map<String, Object> totales = new HashMap<>();
        // Seeded at 10 and 3, so one paid four-star wash must leave 14 and 4.
        totales.put("calificacion", 10);
        totales.put("lavadas", 3);
        result(FirebaseFirestore.getInstance().document("lavadores/" + lavadorUid).update(totales));
        String clienteUid = cuenta("ana@correo.mx", "secreto1");
        usuario(clienteUid, "Ana", "5512345678");

        // The washer signs in on their phone and goes online.
        result(FirebaseAuth.getInstance().signInWithEmailAndPassword("luis@correo.mx", "secreto1"));
        sesion(2);
        LavadorMapActivity lavador = siguiente(lanzar(), LavadorMapActivity.class);
        // The fix arrives before the switch here, so the node is expected right after the click.
        ubicacion(19.4330, -99.1330);
        click(lavador, R.id.btnTrabajar);
        assertNotNull(leer("LavadoresActivos/" + lavadorUid));

        // The customer, on theirs, orders a sedan with tyre shine.
        result(FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreto1"));
        sesion(1);
        // Kept as a controller so the customer's screen can be recreated, destroyed and rebuilt
        // below.
        ActivityController<UsuarioMapActivity> casa = arrancar(lanzar(), UsuarioMapActivity.class);
        UsuarioMapActivity cliente = casa.get();
        ubicacion(19.4326, -99.1332);
        click(cliente, R.id.brilloLlantas);
        click(cliente, R.id.btnPedir);
        // The expected charge is summed from the same integer resources the screen prices with.
        int precio = cliente.getResources().getInteger(R.integer.precio_sedan) + cliente.getResources().getInteger(R.integer.precio_llantas);
        // The washer's panel showing means the order reached the only online washer.
        assertEquals(View.VISIBLE, lavador.findViewById(R.id.userInformation).getVisibility());
        assertEquals(lavadorUid, leer("Request/" + clienteUid + "/LavadorId"));

        click(lavador, R.id.btnComenzarTrabajo);
        assertEquals(1, leer("Lavadores/" + lavadorUid + "/ClienteRequest/Status"));
        assertEquals("Tu auto se está lavando", ((TextView) cliente.findViewById(R.id.txtStatusLavado)).getText().toString());
        // The customer turns the phone, then leaves with Back and opens the app again: the order is followed still.
        cliente = casa.recreate().get();
        idle();
        assertEquals("Tu auto se está lavando", ((TextView) cliente.findViewById(R.id.txtStatusLavado)).getText().toString());
        casa.pause().stop().destroy();
        casa = arrancar(lanzar(), UsuarioMapActivity.class);
        cliente = casa.get();
        // The relaunched screen hides the order form because the request still exists.
        assertEquals(View.GONE, cliente.findViewById(R.id.mPedir).getVisibility());
        click(lavador, R.id.btnComenzarTrabajo);
        assertEquals(2, leer("Lavadores/" + lavadorUid + "/ClienteRequest/Status"));

        click(cliente, R.id.cuatroEstrellas);
        click(cliente, R.id.btnPagarLavado);
        Intent pagar = shadowOf(cliente).getNextStartedActivityForResult().intent;
        // The payment's JSON amount is compared as a string, hence the "" + precio.
        assertEquals("" + precio, ((PayPalPayment) pagar.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().opt("amount"));
        // The phone turns inside PayPal: Android hands the new screen its saved state, then the
        // result, before the screen's reads return.
        Bundle estado = new Bundle();
        casa.pause().stop().saveInstanceState(estado).destroy();
        casa = Robolectric.buildActivity(UsuarioMapActivity.class, cliente.getIntent()).create(estado).start();
        // The result is delivered after create and start but before resume, so the rebuilt screen
        // must handle a payment that arrives before it has reloaded the request.
        shadowOf(casa.get()).callOnActivityResult(1, Activity.RESULT_OK, pago("approved"));
        cliente = casa.resume().visible().get();
        idle();

        List<DocumentSnapshot> historial = result(FirebaseFirestore.getInstance().collection("historial").get()).getDocuments();
        assertEquals(1, historial.size());
        Map<String, Object> lavado = historial.get(0).getData();
        assertEquals(3, lavado.get("Status"));
        assertEquals(4, lavado.get("Calificacion"));
        assertEquals(precio, lavado.get("PrecioFinal"));
        assertEquals(clienteUid, lavado.get("ClienteId"));
        assertEquals(lavadorUid, lavado.get("LavadorId"));
        DocumentSnapshot cuenta = result(FirebaseFirestore.getInstance().document("lavadores/" + lavadorUid).get());
        assertEquals(14, cuenta.get("calificacion"));
        assertEquals(4, cuenta.get("lavadas"));
        // Closing removes the request, shows the order form again and puts the washer back among
        // the available.
        assertNull(leer("Lavadores/" + lavadorUid + "/ClienteRequest"));
        assertEquals(View.VISIBLE, cliente.findViewById(R.id.mPedir).getVisibility());
        assertNotNull(leer("LavadoresActivos/" + lavadorUid));
    }
}
