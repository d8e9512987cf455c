/*
 * Robolectric tests for the sign-up screen opened from the login form. They cover the order in
 * which fields are validated, a phone or email already in use, a photo that cannot be stored, a
 * full sign-up with phone-code confirmation that reaches the customer home, and a camera photo
 * with the code dialog cancelled. Helpers fill the form, draw test pictures, return gallery or
 * camera results to the screen, and check the stored Firestore profile and its uploaded photo.
 */
package com.tellalio.www.tellalio;

import static com.tellalio.www.tellalio.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tellalio.www.tellalio.Usuario.UsuarioMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CreateAccountTest.Media.class)
public class CreateAccountTest {
    /** Android's own getBitmap: Robolectric's gives a blank 100x100 picture whatever the Uri holds. */
    @Implements(MediaStore.Images.Media.class)
    public static class Media {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // try-with-resources closes the stream once the bitmap is decoded.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The login activity and its controller are kept so a test can restart it and deliver the
     * sign-up result to it.
     */
    private LoginActivity login;
    private ActivityController<LoginActivity> ctrl;

    /** The launcher's login form → "Crear cuenta", which covers (stops) the login screen. */
    private CreateAccount abrir() {
        red(true, true);
        ctrl = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        login = ctrl.get();
        login.findViewById(R.id.btnCrearCuenta).performClick();
        CreateAccount c = siguiente(login, CreateAccount.class);
        // Pausing and stopping the login screen mirrors it being covered while the sign-up screen
        // is in front.
        ctrl.pause().stop();
        return c;
    }

    private static void escribir(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void llenar(CreateAccount c, String correo, String pass, String repetir, String nombre, String celular) {
        escribir(c, R.id.txtCrearCorreo, correo);
        escribir(c, R.id.txtCrearContraseña, pass);
        escribir(c, R.id.txtRepetirContraseña, repetir);
        escribir(c, R.id.txtCrearNombre, nombre);
        // The number is split 3-3-rest. "5512345678" becomes 551, 234 and 5678, while the
        // nine-digit "551234567" leaves only 567 in the last field.
        escribir(c, R.id.txtTelefono1, celular.substring(0, 3));
        escribir(c, R.id.txtTelefono2, celular.substring(3, 6));
        escribir(c, R.id.txtTelefono3, celular.substring(6));
    }

    private static void continuar(CreateAccount c) {
        c.findViewById(R.id.btnContinuar).performClick();
        idle();
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Writes a w x h picture: a blue square in the middle, red margins on the long side. */
    private static void foto(File file, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // s is the shorter side. For 300x400, x runs 0 to 299 and y runs 50 to 349 in blue,
        // leaving red rows 0 to 49 and 350 to 399.
        int s = Math.min(w, h);
        for (int x = (w - s) / 2; x < (w + s) / 2; x++) {
            for (int y = (h - s) / 2; y < (h + s) / 2; y++) {
                b.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks the photo button's source in its dialog; returns the intent it started for a result. */
    private static Intent fuente(CreateAccount c, int id) {
        // Tapping the photo button opens the source dialog, and the chosen option starts an
        // activity that Robolectric records.
        c.findViewById(R.id.btnSubirFoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        return shadowOf(c).getNextStartedActivity();
    }

    private static void fotoDeGaleria(CreateAccount c, int w, int h) throws Exception {
        File file = File.createTempFile("foto", ".png", app().getCacheDir());
        foto(file, w, h);
        Intent pick = fuente(c, R.id.fromGallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file's Uri comes back as the pick result's data, the same way a gallery returns it.
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** The new customer's document; its photo in Storage is the centred square, red margins gone. */
    private static DocumentSnapshot cuentaCreada(String uid) throws Exception {
        DocumentSnapshot doc = result(FirebaseFirestore.getInstance().document("usuarios/" + uid).get());
        Uri url = Uri.parse(doc.getString("profileUrl"));
        // The photo's stored path must end in profile/<uid>.
        assertTrue(url.getPath().endsWith("profile/" + uid));
        byte[] bytes = Files.readAllBytes(new File(url.getPath()).toPath());
        Bitmap subida = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The upload is 300x300. Pixels sampled near its edges must have little red, which shows
        // the red margins were cut away.
        assertEquals(300, subida.getWidth());
        assertEquals(300, subida.getHeight());
        for (int[] p : new int[][]{{5, 5}, {150, 5}, {5, 150}, {294, 294}}) {
            assertTrue(Color.red(subida.getPixel(p[0], p[1])) < 100);
        }
        return doc;
    }

    @Test
    public void revisaElFormularioEnOrden() throws Exception {
        CreateAccount c = abrir();
        // Several fields are wrong at once; each error appears only after the fields before it are
        // fixed, so the checks run in form order.
        llenar(c, "", "123", "", "", "551234567");
        continuar(c);
        assertEquals("El correo electrónico es obligatorio.", error(c, R.id.txtCrearCorreo));
        escribir(c, R.id.txtCrearCorreo, "eva@correo.mx");
        continuar(c);
        assertEquals("La contraseña debe tener al menos 6 caracteres.", error(c, R.id.txtCrearContraseña));
        escribir(c, R.id.txtCrearContraseña, "secreto1");
        continuar(c);
        assertEquals("Las contraseñas no coinciden.", error(c, R.id.txtRepetirContraseña));
        escribir(c, R.id.txtRepetirContraseña, "secreto1");
        continuar(c);
        assertEquals("El nombre es obligatorio.", error(c, R.id.txtCrearNombre));
        escribir(c, R.id.txtCrearNombre, "Eva");
        continuar(c);
        assertEquals("El número móvil es incorrecto.", error(c, R.id.txtTelefono3));
        escribir(c, R.id.txtTelefono3, "4567");
        continuar(c);
        assertEquals("Subir una foto de perfil es obligatorio.", ShadowToast.getTextOfLatestToast());
        // Every check failing, photo included, must leave no account created.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void celularOCorreoYaUsados() throws Exception {
        usuario("otro", "Otro", "5512345678");
        cuenta("eva@correo.mx", "otra123");
        FirebaseAuth.getInstance().signOut();
        CreateAccount c = abrir();
        fotoDeGaleria(c, 200, 200);
        llenar(c, "eva@correo.mx", "secreto1", "secreto1", "Eva", "5512345678");
        continuar(c);
        assertEquals("El teléfono móvil ya está en uso por otro usuario.", ShadowToast.getTextOfLatestToast());
        // The phone conflict is reported before the email is looked at, so the email field still
        // has no error.
        assertNull(error(c, R.id.txtCrearCorreo));

        // The phone becomes 5512349999, which clears the phone conflict so the email conflict can
        // surface.
        escribir(c, R.id.txtTelefono3, "9999");
        continuar(c);
        assertEquals("El correo electrónico ya está en uso por otra cuenta.", error(c, R.id.txtCrearCorreo));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(c.isFinishing());

        // The photo cannot be stored: the account is undone and the form is free again.
        File fotos = new File(app().getFilesDir(), "firebase-storage");
        // Both mkdirs and createNewFile must succeed for this setup to hold.
        assertTrue(fotos.mkdirs() && new File(fotos, "profile").createNewFile());
        escribir(c, R.id.txtCrearCorreo, "eva2@correo.mx");
        continuar(c);
        assertEquals("Error al crear usuario.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After the failed creation the loading overlay is hidden again.
        assertEquals(View.GONE, c.findViewById(R.id.mLayoutCargar).getVisibility());
    }

    @Test
    public void creaLaCuentaYEntraComoCliente() throws Exception {
        CreateAccount c = abrir();
        // A portrait 300x400 photo must come back as the centred 300x300 square.
        fotoDeGaleria(c, 300, 400);
        llenar(c, "eva@correo.mx", "secreto1", "secreto1", "Eva", "5512345678");
        continuar(c);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("eva@correo.mx", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        DocumentSnapshot doc = cuentaCreada(uid);
        assertEquals("Eva", doc.getString("nombre"));
        assertEquals("+52", doc.getString("ext"));
        assertEquals("5512345678", doc.getString("celular"));

        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnEnviarCodigo).performClick();
        idle();
        // The sent code is read from the PhoneAuthProvider log and is the six digits after the
        // full +52 number.
        String log = ShadowLog.getLogsForTag("PhoneAuthProvider").get(0).msg;
        Matcher m = Pattern.compile("Code for \\+525512345678: (\\d{6}) ").matcher(log);
        assertTrue(log, m.find());
        EditText codigo = d.findViewById(R.id.txtCelularConfirmar);
        // A wrong seven-digit code must keep the screen open.
        codigo.setText("1234567");
        d.findViewById(R.id.btnConfirmarCodigo).performClick();
        idle();
        assertFalse(c.isFinishing());
        codigo.setText(m.group(1));
        d.findViewById(R.id.btnConfirmarCodigo).performClick();
        idle();

        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The login screen is restarted before it gets the result, as when returning to it.
        ctrl.restart();
        shadowOf(login).receiveResult(c.getIntent(), Activity.RESULT_OK, shadowOf(c).getResultIntent());
        idle();
        // The customer home is opened once.
        assertEquals(UsuarioMapActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the home was opened twice.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The customer type is stored as 1 in the isLogin preferences.
        assertEquals(1, app().getSharedPreferences("isLogin", 0).getInt("type", 0));
    }

    @Test
    public void fotoDeCamaraApaisadaYCodigoCancelado() throws Exception {
        // The camera permission is granted and a camera activity registered so the capture intent
        // resolves.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.camara";
        camara.activityInfo.name = "com.camara.Camara";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        CreateAccount c = abrir();
        Intent captura = fuente(c, R.id.fromCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        // The camera writes the picture to the file behind EXTRA_OUTPUT and returns no data.
        Uri salida = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A landscape 400x300 picture is written under the same name in the external pictures
        // folder that EXTRA_OUTPUT points to.
        foto(new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES), salida.getLastPathSegment()), 400, 300);
        shadowOf(c).receiveResult(captura, Activity.RESULT_OK, null);
        idle();
        llenar(c, "eva@correo.mx", "secreto1", "secreto1", "Eva", "5512345678");
        continuar(c);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        cuentaCreada(uid);
        // Cancelling the code dialog still finishes the screen with RESULT_OK, with the new uid as
        // the result's data.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(uid, shadowOf(c).getResultIntent().getData().toString());
    }
}
