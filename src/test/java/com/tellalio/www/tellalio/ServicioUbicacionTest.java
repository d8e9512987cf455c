/*
 * Robolectric tests for ServicioUbicacion. LavadorMapActivity starts it when stopped while online
 * and stops it when shown again. While running, the service publishes each fix under
 * LavadoresActivos, or under LavadoresTrabajando while a request exists. It posts a notification
 * when a request appears and withdraws the washer's node when destroyed. Robolectric only records
 * start and stop intents, so each test builds the service from the recorded intent and destroys it
 * by hand.
 */
package com.tellalio.www.tellalio;

import static com.tellalio.www.tellalio.Fixtures.*;
import static com.tellalio.www.tellalio.Usuario.UsuarioMapActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.tellalio.www.tellalio.Lavador.LavadorMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The washer leaves the home while available; ServicioUbicacion takes over. */
@RunWith(RobolectricTestRunner.class)
public class ServicioUbicacionTest {
    @Test
    public void lavadorFueraDeLaPantalla() {
        red(true, true);
        permitirUbicacion();
        String uid = cuenta("luis@correo.mx", "secreto1");
        lavador(uid, true);
        sesion(2);
        ActivityController<LavadorMapActivity> casa = arrancar(lanzar(), LavadorMapActivity.class);
        ubicacion(19.4330, -99.1330);
        click(casa.get(), R.id.btnTrabajar);
        // Consumes any stop recorded at the click, so the later getNextStoppedService sees only
        // the one caused by casa.start().
        shadowOf(app()).getNextStoppedService();

        casa.pause().stop();
        Intent servicio = shadowOf(app()).getNextStartedService();
        assertEquals(ServicioUbicacion.class.getName(), servicio.getComponent().getClassName());
        // The service is built from the very intent the screen started, then given a start
        // command.
        ServiceController<ServicioUbicacion> control = Robolectric.buildService(ServicioUbicacion.class, servicio).create().startCommand(0, 1);
        idle();
        ubicacion(19.4340, -99.1340);
        assertNotNull(leer("LavadoresActivos/" + uid));

        // Writing ClienteId alone is enough for the service to treat it as a request.
        FirebaseDatabase.getInstance().getReference("Lavadores/" + uid + "/ClienteRequest/ClienteId").setValue("cliente1");
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lavado requerido", aviso.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel must exist, since Android 8 and later require a channel for
        // every notification.
        assertNotNull(nm.getNotificationChannel(aviso.getChannelId()));
        // Tapping the notification opens the washer's map screen.
        assertEquals(LavadorMapActivity.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        ubicacion(19.4350, -99.1350);
        assertNull(leer("LavadoresActivos/" + uid));
        assertNotNull(leer("LavadoresTrabajando/" + uid));

        // Back on the screen: the service is stopped, and the system destroys it.
        casa.start();
        assertEquals(ServicioUbicacion.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service as the system would after the stop; only then is the node
        // removed.
        control.destroy();
        idle();
        assertNull(leer("LavadoresActivos/" + uid));
    }

    /** Alone (no washer screen listening), the service publishes each fix and withdraws when destroyed. */
    @Test
    public void servicioPublicaSusUbicacionesYSeRetira() {
        // No network setup or session here: only an account and location permission.
        permitirUbicacion();
        String uid = cuenta("luis@correo.mx", "secreto1");
        ServiceController<ServicioUbicacion> control = Robolectric.buildService(ServicioUbicacion.class).create().startCommand(0, 1);
        idle();
        ubicacion(19.4330, -99.1330);
        assertNotNull(leer("LavadoresActivos/" + uid));
        // A request comes and is removed: working meanwhile, available again after it.
        FirebaseDatabase.getInstance().getReference("Lavadores/" + uid + "/ClienteRequest/ClienteId").setValue("cliente1");
        idle();
        assertNotNull(leer("LavadoresTrabajando/" + uid));
        // Removing Lavadores/<uid> ends the request; the next fix moves the washer back to
        // available.
        FirebaseDatabase.getInstance().getReference("Lavadores/" + uid).removeValue();
        ubicacion(19.4335, -99.1335);
        assertNull(leer("LavadoresTrabajando/" + uid));
        assertNotNull(leer("LavadoresActivos/" + uid));
        control.destroy();
        idle();
        assertNull(leer("LavadoresActivos/" + uid));
        // After destruction, a later fix is written under neither node.
        ubicacion(19.4340, -99.1340);
        assertNull(leer("LavadoresActivos/" + uid));
        assertNull(leer("LavadoresTrabajando/" + uid));
    }
}
