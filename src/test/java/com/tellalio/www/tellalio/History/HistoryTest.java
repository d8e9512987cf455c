/*
 * Drives the history list and detail screens under Robolectric, starting from a stored session at
 * LoginActivity and reaching HistoryActivity through the home screen's drawer. Wash records are
 * seeded with lavado into Firestore's historial collection, and people with lavadores or
 * Fixtures.usuario; each write is settled by result before the screens read it. filas lays out the
 * RecyclerView and keys its rows by the name shown, and the tests then click or inspect those
 * rows. Expected texts are Spanish, so each test runs under the es_MX default locale that espanol
 * sets and restaurar undoes.
 */
package com.tellalio.www.tellalio.History;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.FirebaseFirestore;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;
import com.tellalio.www.tellalio.R;
import com.tellalio.www.tellalio.Usuario.UsuarioMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The history list and the history detail, from the drawer of either home. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Captured when the test instance is built, before espanol runs, so restaurar can put back the
     * locale the test started with.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void espanol() {
        // SimpleDateFormat built without a locale, as in fecha and completa, follows the default,
        // so weekday and month names come out in Spanish and match the Spanish texts the tests
        // expect.
        Locale.setDefault(new Locale("es", "MX"));
    }

    @After
    public void restaurar() {
        // Without this the Spanish default would stay in effect for later test classes in the same
        // JVM.
        Locale.setDefault(locale);
    }

    /** Stored customer session: LoginActivity → UsuarioMapActivity. */
    public static UsuarioMapActivity cliente(String uid) {
        red(true, true);
        sesion(1);
        usuario(uid, "Ana", "5512345678");
        permitirUbicacion();
        // Both networks, a type 1 session, a profile document and the location permission are set
        // before lanzar; siguiente fails unless LoginActivity then starts UsuarioMapActivity.
        return siguiente(lanzar(), UsuarioMapActivity.class);
    }

    /** Taps the drawer item with that title; returns the screen it starts. */
    public static <T extends Activity> T menu(Activity home, String title, Class<T> screen) {
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Every item is checked and there is no break, so two items with the same title would both
        // be triggered. If none matches, nothing is started here and siguiente asserts on whatever
        // screen is next queued.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        return siguiente(home, screen);
    }

    public static String lavado(Object... kv) {
        Map<String, Object> doc = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Arguments alternate key and value: lavado("Status", 3) stores {Status: 3}. An odd
            // count throws on kv[i + 1], and a non-String key throws on the cast.
            doc.put((String) kv[i], kv[i + 1]);
        }
        // add gives the document a generated id, which is returned so tests can read the wash back
        // with campo or compare it to the washId extra.
        return result(FirebaseFirestore.getInstance().collection("historial").add(doc)).getId();
    }

    private static Date dia(int dias, int meses) {
        Calendar c = Calendar.getInstance();
        // Days are taken off before months: dia(2, 0) is two days ago, and dia(0, 1) is the same
        // day of last month, with Calendar clamping the day when last month is shorter.
        c.add(Calendar.DAY_OF_MONTH, -dias);
        c.add(Calendar.MONTH, -meses);
        return c.getTime();
    }

    /** As the washer's app writes Fecha. */
    public static String fecha(int dias, int meses) {
        // The pattern gives weekday, day number, month name and year, with the weekday in lower
        // case under es_MX. The tests therefore compare from the second character on, or
        // capitalise the weekday themselves.
        return new SimpleDateFormat("EEEE, d MMMM yyyy").format(dia(dias, meses));
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Object campo(String id, String campo) {
        // The get task is settled by result before the field is read, so the value is what
        // Firestore holds at that point.
        return result(FirebaseFirestore.getInstance().document("historial/" + id).get()).get(campo);
    }

    /** The rows, by the other party's name. */
    private static Map<String, View> filas(HistoryActivity history) {
        RecyclerView list = history.findViewById(R.id.list_history);
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at a fixed 1080 × 2000 px. Rows that would fall below that height are not
        // created and are missing from the map.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are keyed by the name text, so two rows showing the same name collapse into one
            // entry, and the later child wins.
            rows.put(texto(list.getChildAt(i), R.id.nombreHistory), list.getChildAt(i));
        }
        return rows;
    }

    /** Washers w1 Luis, w2 Beto, w3 Carlos. */
    private static void lavadores() {
        String[] nombres = {"Luis", "Beto", "Carlos"};
        for (int i = 0; i < 3; i++) {
            lavador("w" + (i + 1), true);
            Map<String, Object> nombre = new HashMap<>();
            nombre.put("nombre", nombres[i]);
            // The update is not waited on here. It completes at the next idle, which the following
            // lavado, cliente or result call performs.
            FirebaseFirestore.getInstance().document("lavadores/w" + (i + 1)).update(nombre);
        }
    }

    /** The customer's list → that washer's row → HistorySingleView. */
    private static HistorySingleView detalle(String uid, String lavador) {
        HistoryActivity history = menu(cliente(uid), "Mis lavados", HistoryActivity.class);
        // get returns null, and this line throws, if no row shows that washer's name.
        filas(history).get(lavador).performClick();
        return siguiente(history, HistorySingleView.class);
    }

    @Test
    public void misLavadosDelCliente() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        lavadores();
        lavado("ClienteId", uid, "LavadorId", "w1", "Fecha", fecha(0, 0), "Status", 3, "PrecioFinal", 150, "Calificacion", 5);
        String id = lavado("ClienteId", uid, "LavadorId", "w2", "Fecha", fecha(0, 1), "Status", 5, "PrecioFinal", 200);
        lavado("ClienteId", uid, "LavadorId", "w3", "Fecha", fecha(0, 2), "Status", 4);
        // This wash belongs to another customer and must not be listed, which is why exactly three
        // rows are expected.
        lavado("ClienteId", "otro", "LavadorId", "w1", "Fecha", fecha(0, 0), "Status", 3, "PrecioFinal", 90);
        HistoryActivity history = menu(cliente(uid), "Mis lavados", HistoryActivity.class);
        Map<String, View> rows = filas(history);
        assertEquals(3, rows.size());
        View pagado = rows.get("Luis"), pendiente = rows.get("Beto"), cancelado = rows.get("Carlos");
        assertEquals("$150", texto(pagado, R.id.precioHistory));
        // substring(1) skips the first letter, so the check holds whether or not the list
        // capitalises the weekday.
        assertEquals(fecha(0, 0).substring(1), texto(pagado, R.id.fechaHistory).substring(1));
        assertEquals(GONE, pagado.findViewById(R.id.advertencia).getVisibility());
        assertEquals("Pendiente de pago", texto(pendiente, R.id.precioHistory));
        assertEquals(VISIBLE, pendiente.findViewById(R.id.advertencia).getVisibility());
        assertEquals("Cancelado", texto(cancelado, R.id.precioHistory));
        assertEquals(GONE, history.findViewById(R.id.txtEmpty).getVisibility());
        cancelado.performClick();
        // The Status 4 row reads Cancelado and opens nothing. The Status 5 row opens the detail
        // with the extras checked below.
        assertNull(shadowOf(history).getNextStartedActivity());
        pendiente.performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(HistorySingleView.class.getName(), intent.getComponent().getClassName());
        assertEquals("ClienteId", intent.getStringExtra("tipo"));
        assertEquals("1", intent.getStringExtra("pendiente"));
        assertEquals(id, intent.getStringExtra("washId"));
        // Beto's row, red with the warning, recycled for Luis's wash shows Luis's colour and no warning.
        RecyclerView list = history.findViewById(R.id.list_history);
        // This binds the pending row's holder to the paid wash's position, as scrolling would when
        // a holder is reused.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(pendiente), list.getChildAdapterPosition(pagado));
        assertEquals(((TextView) pagado.findViewById(R.id.precioHistory)).getCurrentTextColor(), ((TextView) pendiente.findViewById(R.id.precioHistory)).getCurrentTextColor());
        assertEquals(GONE, pendiente.findViewById(R.id.advertencia).getVisibility());
    }

    @Test
    public void misLavadosDelLavadorYNinguno() {
        red(true, true);
        sesion(2);
        String uid = cuenta("luis@mail.mx", "secreto1");
        lavador(uid, true);
        permitirUbicacion();
        LavadorMapActivity home = siguiente(lanzar(), LavadorMapActivity.class);
        // The list is opened before any wash exists for this washer, so the empty text is shown.
        assertEquals(VISIBLE, menu(home, "Mis lavados", HistoryActivity.class).findViewById(R.id.txtEmpty).getVisibility());

        usuario("c1", "Ana", "5512345678");
        usuario("c2", "Berta", "5587654321");
        lavado("ClienteId", "c1", "LavadorId", uid, "Fecha", fecha(0, 0), "Status", 3, "PrecioFinal", 150);
        lavado("ClienteId", "c2", "LavadorId", uid, "Fecha", fecha(0, 1), "Status", 5, "PrecioFinal", 200);
        // Rows here are keyed by the customer's name, and this wash, which belongs to another
        // washer, is left out.
        lavado("ClienteId", "c2", "LavadorId", "otro", "Fecha", fecha(0, 1), "Status", 3, "PrecioFinal", 90);
        HistoryActivity history = menu(home, "Mis lavados", HistoryActivity.class);
        Map<String, View> rows = filas(history);
        assertEquals(2, rows.size());
        assertEquals("$150", texto(rows.get("Ana"), R.id.precioHistory));
        assertEquals(GONE, rows.get("Ana").findViewById(R.id.advertencia).getVisibility());
        rows.get("Berta").performClick();
        assertEquals("LavadorId", shadowOf(history).getNextStartedActivity().getStringExtra("tipo"));
    }

    private static int imagen(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String fijar(HistorySingleView detail, String fecha) {
        // setUpFecha is private, so it is called by reflection with the fixed request time
        // "12:10:00 x". This tests the date wording apart from the stored wash.
        ReflectionHelpers.callInstanceMethod(detail, "setUpFecha", ClassParameter.from(String.class, fecha), ClassParameter.from(String.class, "12:10:00 x"));
        return texto(detail.getWindow().getDecorView(), R.id.fechaTxt);
    }

    private static String completa(int dias, int meses) {
        return new SimpleDateFormat("d/MM/yyyy").format(dia(dias, meses)) + ", 12:10 PM";
    }

    @Test
    public void detalleDeUnLavado() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        lavadores();
        lavado("ClienteId", uid, "LavadorId", "w1", "Fecha", fecha(0, 0), "Peticion", "15:05:00 x", "Status", 3,
                "PrecioFinal", 150, "Calificacion", 4, "Encerado", 1, "lat", 19.43, "lng", -99.13);
        HistorySingleView detail = detalle(uid, "Luis");
        View v = detail.getWindow().getDecorView();
        assertEquals("Tu lavado con Luis", texto(v, R.id.leyenda));
        // A Peticion of 15:05:00 on today's Fecha is expected as Hoy with a 12-hour time.
        assertEquals("Hoy a las 3:05 PM", texto(v, R.id.fechaTxt));
        assertEquals("$150", texto(v, R.id.precioTxt));
        assertEquals(R.drawable.ic_check, imagen(detail, R.id.imgEnceradoExpress));
        assertEquals(R.drawable.ic_uncheck, imagen(detail, R.id.imgLlantas));
        assertEquals(R.drawable.ic_star, imagen(detail, R.id.cuatroEstrellas));
        assertEquals(R.drawable.ic_star_borde, imagen(detail, R.id.cincoEstrellas));
        // Status 3 with a rating already stored hides both the rating button and the pay button.
        assertEquals(GONE, detail.findViewById(R.id.enviarCalificacion).getVisibility());
        assertEquals(GONE, detail.findViewById(R.id.pagar_detalles).getVisibility());
        assertEquals(new LatLng(19.43, -99.13), ((GoogleMap) ReflectionHelpers.getField(detail, "mMap")).getCameraPosition().target);
        // setUpFecha: two days ago is a weekday while still in this month; last month is the full date.
        String antier = fecha(2, 0), semana = antier.substring(0, 1).toUpperCase() + antier.substring(1, antier.indexOf(' ')) + " 12:10 PM";
        // On the 1st or 2nd of the month, two days ago falls in the previous month, so the full
        // date is expected; otherwise the weekday form is expected. semana capitalises the weekday
        // and keeps its comma, so a fecha starting "martes," gives "Martes, 12:10 PM".
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 3 ? completa(2, 0) : semana, fijar(detail, antier));
        assertEquals(completa(0, 1), fijar(detail, fecha(0, 1)));
    }

    /** The washer's Realtime Lavadores node is gone (last request removed); the stars reach historial. */
    @Test
    public void calificarUnLavado() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        lavadores();
        // No Calificacion is stored, which is why the row shows the warning before rating.
        String id = lavado("ClienteId", uid, "LavadorId", "w1", "Fecha", fecha(0, 0), "Peticion", "15:05:00 x", "Status", 3, "PrecioFinal", 150);
        UsuarioMapActivity home = cliente(uid);
        HistoryActivity history = menu(home, "Mis lavados", HistoryActivity.class);
        assertEquals(VISIBLE, filas(history).get("Luis").findViewById(R.id.advertencia).getVisibility());
        filas(history).get("Luis").performClick();
        HistorySingleView detail = siguiente(history, HistorySingleView.class);
        detail.findViewById(R.id.cuatroEstrellas).performClick();
        detail.findViewById(R.id.enviarCalificacion).performClick();
        idle();
        assertEquals("Calificación actualizada.", ShadowToast.getTextOfLatestToast());
        // Firestore returns whole numbers as Long; reading through Number keeps the check
        // independent of the boxed type.
        assertEquals(4L, ((Number) campo(id, "Calificacion")).longValue());
        // A new list opened from the same home shows the rated wash without the warning.
        assertEquals(GONE, filas(menu(home, "Mis lavados", HistoryActivity.class)).get("Luis").findViewById(R.id.advertencia).getVisibility());
    }

    @Test
    public void pagarUnLavadoPendiente() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        lavadores();
        String id = lavado("ClienteId", uid, "LavadorId", "w2", "Fecha", fecha(0, 0), "Peticion", "15:05:00 x", "Status", 5, "PrecioFinal", 200, "Calificacion", 5);
        HistorySingleView detail = detalle(uid, "Beto");
        View pagar = detail.findViewById(R.id.pagar_detalles);
        assertEquals(VISIBLE, pagar.getVisibility());
        pagar.performClick();
        Intent paypal = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
        shadowOf(detail).receiveResult(paypal, Activity.RESULT_CANCELED, null);
        assertEquals("Pago fallido.", ShadowToast.getTextOfLatestToast());

        pagar.performClick();
        // The intent from the first tap is reused to deliver the approved result, and the second
        // tap's intent is not read.
        shadowOf(detail).receiveResult(paypal, Activity.RESULT_OK, pago("approved"));
        idle();
        assertEquals(3L, ((Number) campo(id, "Status")).longValue());
        assertEquals(GONE, pagar.getVisibility());
    }
}
