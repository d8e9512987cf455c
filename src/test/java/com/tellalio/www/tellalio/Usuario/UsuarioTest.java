/*
 * Robolectric tests of the customer's profile screen and help screen, each opened from the drawer
 * of the customer map screen for a fresh account made by cuenta. The profile tests compare the
 * shown fields with the Firestore document usuarios/<uid>. They go through the photo and
 * password-reset dialogs, check how renames are validated, and check a picked photo's upload to
 * Storage at profile/<uid>. The help test checks which of two views shows before and after washes
 * exist for the customer.
 */
package com.tellalio.www.tellalio.Usuario;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.tellalio.www.tellalio.Fixtures.*;
import static com.tellalio.www.tellalio.History.HistoryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.tellalio.www.tellalio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

/** The customer profile and help, from the customer's drawer. */
@RunWith(RobolectricTestRunner.class)
public class UsuarioTest {
    /**
     * Returns the text of the view with this id as a String; the view must be a TextView or the
     * cast throws.
     */
    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads any field campo of the user's Firestore document, not only the name; the profile photo
     * URL is read through it too.
     */
    private static Object nombre(String uid, String campo) {
        return result(FirebaseFirestore.getInstance().document("usuarios/" + uid).get()).get(campo);
    }

    @Test
    public void verCuenta() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        UsuarioDataActivity perfil = menu(cliente(uid), "Ver cuenta", UsuarioDataActivity.class);
        assertEquals("Ana", texto(perfil, R.id.txtNombre));
        assertEquals("+52 5512345678", texto(perfil, R.id.txtTelefono));
        assertEquals("ana@mail.mx", texto(perfil, R.id.txtCorreo));
        // Checks the resource the photo background was built from: with no photo uploaded yet it
        // is the white circle drawable.
        assertEquals(R.drawable.circle_white, shadowOf(perfil.findViewById(R.id.imgInfPersonal).getBackground()).getCreatedFromResId());
        perfil.findViewById(R.id.imgInfPersonal).performClick();
        // The tapped photo opens a dialog that holds the large image view.
        Dialog foto = ShadowDialog.getLatestDialog();
        assertTrue(foto.isShowing());
        assertNotNull(foto.findViewById(R.id.mostrarFotoGrande));
        perfil.findViewById(R.id.olvidarContraseña).performClick();
        // The reset-mail dialog is read only after idle(), since it is the latest dialog only once
        // the reset request has been answered.
        idle();
        AlertDialog mail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Se envió un mensaje a tu correo electrónico, ve a restaurar tu contraseña.",
                ((TextView) mail.findViewById(android.R.id.message)).getText().toString());
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mail.isShowing());

        // Renamed before the profile has loaded; once closed, the screen no longer follows it.
        ActivityController<UsuarioDataActivity> control = Robolectric.buildActivity(UsuarioDataActivity.class).create();
        // The activity was only created, not started or resumed, so its profile has not loaded
        // when the rename below runs.
        perfil = control.get();
        perfil.findViewById(R.id.txtNombre).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtCambiarNombreUsuario)).setText("Anita");
        dialog.findViewById(R.id.btnCambiarNombreUsuario).performClick();
        idle();
        // The new name shows at once, even though the profile never loaded.
        assertEquals("Anita", texto(perfil, R.id.txtNombre));
        control.destroy();
        // Writes the old name straight to Firestore, past the screen; if the destroyed activity
        // still listened to the document, the text would turn back to Ana and the next assertion
        // would fail.
        result(FirebaseFirestore.getInstance().document("usuarios/" + uid).update(Collections.singletonMap("nombre", (Object) "Ana")));
        assertEquals("Anita", texto(perfil, R.id.txtNombre));
    }

    /** Rename (same name refused, letters only) and a new photo cropped square. */
    @Test
    public void editarPerfil() throws Exception {
        String uid = cuenta("ana@mail.mx", "secreto1");
        UsuarioDataActivity perfil = menu(cliente(uid), "Ver cuenta", UsuarioDataActivity.class);
        // Each row is an input and the toast it must give. Order matters: the two refused names
        // come first, so the check that the stored name is still Ana holds on every pass; the
        // accepted rename must be last.
        String[][] casos = {{"Ana", "El nombre ingresado es el mismo."},
                {"Ana2", "El nombre no debe contener números o caracteres especiales."}, {"Ana María", "Nombre cambiado con éxito."}};
        for (String[] caso : casos) {
            assertEquals("Ana", nombre(uid, "nombre"));
            perfil.findViewById(R.id.txtNombre).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.txtCambiarNombreUsuario)).setText(caso[0]);
            dialog.findViewById(R.id.btnCambiarNombreUsuario).performClick();
            idle();
            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Ana María", nombre(uid, "nombre"));
        assertEquals("Ana María", texto(perfil, R.id.txtNombre));

        perfil.findViewById(R.id.changeInfUser).performClick();
        // Tapping the photo starts a gallery pick for a result; the test answers that same intent
        // with the file Uri below.
        Intent pick = shadowOf(perfil).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Robolectric's MediaStore.Images.Media.getBitmap makes the bitmap without reading the file: it is given the size.
        Uri foto = Uri.parse("file:///sdcard/DCIM/foto.jpg");
        // Gives the picked image a size of 120 by 80 pixels.
        ShadowBitmapFactory.provideWidthAndHeightHints(foto, 120, 80);
        shadowOf(perfil).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        // The uploaded photo's URL is what is stored in the user's profileUrl field.
        Uri subida = result(FirebaseStorage.getInstance().getReference().child("profile/" + uid).getDownloadUrl());
        assertEquals(subida.toString(), nombre(uid, "profileUrl"));
        // The download URL's path is read as a local file here.
        Bitmap cuadrada = BitmapFactory.decodeStream(new FileInputStream(subida.getPath()));
        // The square crop takes the shorter side: min(120, 80) = 80, so the stored image is 80 by
        // 80.
        assertEquals(80, cuadrada.getWidth());
        assertEquals(80, cuadrada.getHeight());
        // The next photo gets a new URL, so the screens load it instead of their cached one.
        perfil.findViewById(R.id.changeInfUser).performClick();
        shadowOf(perfil).receiveResult(shadowOf(perfil).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        // The same picked photo uploaded again must get a different URL from the first upload.
        assertNotEquals(subida.toString(), nombre(uid, "profileUrl"));
        // A failed upload is reported, and the account stays.
        File guardada = new File(subida.getPath());
        // Replaces the stored photo file with a directory of the same name, and the test expects
        // the next upload to fail with it in place; because of the &&, mkdir runs only if the
        // delete succeeded.
        assertTrue(guardada.delete() && guardada.mkdir());
        perfil.findViewById(R.id.changeInfUser).performClick();
        shadowOf(perfil).receiveResult(shadowOf(perfil).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        assertEquals("Error al actualizar foto de perfil.", ShadowToast.getTextOfLatestToast());
        // The user is still signed in under the same uid after the failed upload.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void ayuda() {
        String uid = cuenta("ana@mail.mx", "secreto1");
        UsuarioMapActivity home = cliente(uid);
        UsuarioAyudaActivity ayuda = menu(home, "Ayuda", UsuarioAyudaActivity.class);
        // With no washes for this customer, the empty view shows and the list view is gone.
        assertEquals(VISIBLE, ayuda.findViewById(R.id.mEmpty).getVisibility());
        assertEquals(GONE, ayuda.findViewById(R.id.mExists).getVisibility());
        lavado("ClienteId", uid, "LavadorId", "w1", "Fecha", fecha(0, 0), "Status", 3, "PrecioFinal", 150);
        lavado("ClienteId", uid, "LavadorId", "w1", "Fecha", fecha(0, 1), "Status", 4);
        // The help screen is opened again after adding the two washes; the visibility check below
        // is made on this new screen.
        ayuda = menu(home, "Ayuda", UsuarioAyudaActivity.class);
        assertEquals(GONE, ayuda.findViewById(R.id.mEmpty).getVisibility());
        assertEquals(VISIBLE, ayuda.findViewById(R.id.mExists).getVisibility());
    }
}
