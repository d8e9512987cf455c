/*
 * Collects sign-up details, turns a camera or gallery picture into a square compressed JPEG, and
 * registers the user with Firebase. Pressing the create button validates the fields in a fixed
 * order and checks Firestore for a user with the same phone. It then creates the email/password
 * account, uploads the photo under profile/<uid>, writes name, prefix, phone and photo URL to
 * usuarios/<uid>, and opens an SMS verification dialog. Linking the confirmed phone credential
 * returns the uid to the caller and finishes the activity. Fields carry state across the async
 * callbacks: newBytesPhoto from picking to upload, dialog from the pickers to terminarRegistro,
 * and verificationId from code send to confirmation.
 */
package com.tellalio.www.tellalio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Activity whose fields hold the views and values that its listeners and asynchronous Firebase
 * callbacks share, since those callbacks run after onCreate and the click handlers have returned.
 */
public class CreateAccount extends AppCompatActivity {
    //Constraint Layouts
    ConstraintLayout cargandoLayout;

    //ImageViews
    ImageView btnBack, btnSubirFoto, imgCargando;

    //Arreglo de paises
    Spinner spinnerTxt;

    //Camara
    final int CAMERA_PERMISSON_RESPONSE = 1;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult;
     * CAMERA_PERMISSON_RESPONSE also equals 1 but arrives through onRequestPermissionsResult
     * instead, so it never meets CHOOSE_PHOTO_GALLERY in the same switch.
     */
    final int TAKE_PHOTO_CAMERA = 0;
    final int CHOOSE_PHOTO_GALLERY = 1;

    //Diálogos
    AlertDialog.Builder builder;
    /**
     * Holds whichever dialog was created last, either the picture-source chooser or the SMS
     * verification dialog; the gallery listener, takePhoto and terminarRegistro all dismiss
     * through this one field, so each new create replaces the earlier reference.
     */
    AlertDialog dialog;

    //Bytes de foto de usuario
    byte[] newBytesPhoto;

    //Botones
    Button btnCrearCuenta;

    //EditTexts
    private EditText mCorreo, mPass, mPassRepetir, mNombre, mCelular1, mCelular2, mCelular3;

    //Auth Firbase
    FirebaseAuth mAuth;
    PhoneAuthProvider mPhone;

    //Datos
    private String mCorreoS, mPassS, mPassRepetirS, mNombreS, mCelular1S, mCelular2S, mCelular3S, mExtS, mCelularS;

    //Variables Generales
    Uri resultUri;
    /**
     * Set by createImageFile just before the camera is launched and read back in onActivityResult,
     * because the camera writes the full-size picture to this file rather than returning it in the
     * result Intent.
     */
    String mCurrentPhotoPath;

    //Variables de verificación
    String verificationId;

    /**
     * Wires the form: country spinner, a loading overlay kept hidden until a submission starts,
     * the picture chooser, automatic focus moves between the three phone boxes, and the
     * create-account handler that starts the registration chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        //Autenticación
        mAuth = FirebaseAuth.getInstance();
        mPhone = PhoneAuthProvider.getInstance();

        //Consturctor UI
        btnBack = findViewById(R.id.btnBackCreateAccount);
        btnSubirFoto = findViewById(R.id.btnSubirFoto);
        spinnerTxt = findViewById(R.id.txtExt);
        cargandoLayout = findViewById(R.id.mLayoutCargar);
        imgCargando = findViewById(R.id.imgCargando);
        btnCrearCuenta = findViewById(R.id.btnContinuar);
        // Null means no picture has been chosen yet; the submit check refuses the form until
        // getPhoto fills this array.
        newBytesPhoto = null;

        //EditTExt
        mCorreo = findViewById(R.id.txtCrearCorreo);
        mPass = findViewById(R.id.txtCrearContraseña);
        mPassRepetir = findViewById(R.id.txtRepetirContraseña);
        mNombre = findViewById(R.id.txtCrearNombre);
        mCelular1 = findViewById(R.id.txtTelefono1);
        mCelular2 = findViewById(R.id.txtTelefono2);
        mCelular3 = findViewById(R.id.txtTelefono3);

        //Arreglo de paises
        String[] countries = new String[]{"MX", "GT", "DO", "EUA"};
        // The spinner shows these labels and getExt later turns the selected label into a phone
        // prefix, so a label added here without a matching case in getExt yields an empty prefix.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, countries);

        adapter.setDropDownViewResource(R.layout.spinner_item_dropwodn);
        spinnerTxt.setAdapter(adapter);

        //Animación de carga
        imgCargando.setBackgroundResource(R.drawable.loading);
        ((AnimationDrawable) imgCargando.getBackground()).start();

        // Hidden until a submission starts; showError and the failure branches hide it again, so
        // every path that ends the request must set it back to GONE.
        cargandoLayout.setVisibility(View.GONE);

        //Volver a la pantalla principal
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.slide_out);
            }
        });

        //Subir foto de perfil
        btnSubirFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder = new AlertDialog.Builder(CreateAccount.this);

                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.gallery_or_camera, null);
                LinearLayout camera = view.findViewById(R.id.fromCamera);
                LinearLayout gallery = view.findViewById(R.id.fromGallery);

                builder.setView(view);

                dialog = builder.create();
                // Touching outside does not close the chooser; it is closed by the gallery
                // listener or by takePhoto, so if the camera permission is refused the chooser
                // stays open.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the permission already granted the camera opens at once; otherwise
                        // the system prompt answers in onRequestPermissionsResult, which calls
                        // takePhoto only on a grant.
                        int permissionCheck = ActivityCompat.checkSelfPermission(CreateAccount.this, android.Manifest.permission.CAMERA);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            takePhoto();
                        } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(CreateAccount.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSON_RESPONSE);
                        }
                    }
                });

                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent gallery = new Intent(Intent.ACTION_PICK);
                        gallery.setType("image/*");
                        // The chosen image comes back in onActivityResult under
                        // CHOOSE_PHOTO_GALLERY, where its content Uri is read into a bitmap.
                        startActivityForResult(gallery, CHOOSE_PHOTO_GALLERY);
                        dialog.dismiss();
                    }
                });
            }
        });

        //Avance automático entre campos del número celular
        mCelular1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves on as soon as the first box holds exactly three characters; typing
                // "555" jumps to the second box.
                if (s.length() == 3) {
                    mCelular2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCelular2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule for the second box; the third box has no watcher, and since the joined
                // number must be ten characters it normally holds the last four.
                if (s.length() == 3) {
                    mCelular3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Botón crear cuenta
        btnCrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown before validation; every rejecting branch goes through
                // showError, which hides it again.
                cargandoLayout.setVisibility(View.VISIBLE);

                mCorreoS = mCorreo.getText().toString();
                mPassS = mPass.getText().toString();
                mPassRepetirS = mPassRepetir.getText().toString();
                mNombreS = mNombre.getText().toString();
                mCelular1S = mCelular1.getText().toString();
                mCelular2S = mCelular2.getText().toString();
                mCelular3S = mCelular3.getText().toString();

                //Extraccón de extensión de pais
                mExtS = getExt(spinnerTxt.getSelectedItem().toString());
                // Joins the three boxes without the prefix, e.g. "555" + "123" + "4567" gives
                // "5551234567", ten characters, which passes the length check; the prefix stays
                // separate in mExtS.
                mCelularS = mCelular1S + mCelular2S + mCelular3S;

                // Only the first failing rule is reported, in this order: email, password length
                // of at least 6, matching repeat, name, ten-character phone, then a chosen
                // picture.
                if (mCorreoS.length() <= 0) {
                    showError("emailnecessary");
                } else if (mPassS.length() < 6) {
                    showError("passlow");
                } else if (!mPassS.equals(mPassRepetirS)) {
                    showError("passdontmatch");
                } else if (mNombreS.length() <= 0) {
                    showError("namenecessary");
                } else if (mCelularS.length() != 10) {
                    showError("cellphoneerror");
                } else if (newBytesPhoto == null) {
                    showError("photonecessary");
                } else {
                    //Validación de teléfono móvil
                    FirebaseFirestore.getInstance().collection("usuarios").whereEqualTo("celular", mCelularS).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().isEmpty()) {
                                    registrarUsuario(mCorreoS, mPassS, mNombreS, mExtS, mCelularS);
                                } else {
                                    showError("cellphonebusy");
                                }
                            } else {
                                showError("createusererror");
                                cargandoLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the email/password account, which Firebase also signs in as the current user; that
     * current user is what the failure branches delete and what linkUser later extends with the
     * phone credential.
     */
    private void registrarUsuario(final String correo, String pass, final String nombre, final String ext, final String celular) {
        mAuth.createUserWithEmailAndPassword(correo, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    // The exception text goes to showError, which turns Firebase's duplicate-email
                    // wording into a field error on the email box and shows any other text as a
                    // toast.
                    showError(task.getException().getMessage());
                } else {
                    final String newId = task.getResult().getUser().getUid();
                    // The picture is stored under profile/<uid>, so each account owns one object
                    // keyed by the same id as its Firestore document.
                    final StorageReference filePath = FirebaseStorage.getInstance().getReference().child("profile").child(newId);
                    UploadTask uploadTask = filePath.putBytes(newBytesPhoto);

                    // Rethrowing a failed upload skips the URL step and lands in onFailure; on
                    // success getDownloadUrl is chained so onSuccess receives the URL saved in the
                    // profile.
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }
                            return filePath.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            Map<String, Object> usuario = new HashMap<>();
                            usuario.put("nombre", nombre);
                            usuario.put("ext", ext);
                            usuario.put("celular", celular);
                            usuario.put("profileUrl", uri.toString());
                            // The document id is the auth uid; this map's celular field is what
                            // the duplicate-phone query on submit searches.
                            FirebaseFirestore.getInstance().document("usuarios/" + newId).set(usuario).addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {
                                    if (task.isSuccessful()) {
                                        terminarRegistroUsuario(newId, ext, celular);
                                    } else {
                                        // As after a failed upload, the account is deleted so the
                                        // form can be sent again.
                                        Toast.makeText(CreateAccount.this, "Error al crear usuario.", Toast.LENGTH_LONG).show();
                                        FirebaseAuth.getInstance().getCurrentUser().delete();
                                        cargandoLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(CreateAccount.this, "Error al crear usuario.", Toast.LENGTH_LONG).show();
                            // Runs when the upload or the URL lookup fails; deleting the
                            // just-created current user lets the same email register again on a
                            // later attempt.
                            FirebaseAuth.getInstance().getCurrentUser().delete();
                            cargandoLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the phone verification dialog once the account and profile exist; Cancel also ends
     * through terminarRegistro, so the caller gets the uid back even when the phone was never
     * linked.
     */
    public void terminarRegistroUsuario(final String newId, final String ext, final String celular) {
        builder = new AlertDialog.Builder(CreateAccount.this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.verificar_celular, null);
        final EditText mCodigo = view.findViewById(R.id.txtCelularConfirmar);
        final Button mConfirmarButton = view.findViewById(R.id.btnConfirmarCodigo);
        final Button mEnviarCodigo = view.findViewById(R.id.btnEnviarCodigo);
        Button btnCancelar = view.findViewById(R.id.btnCancelar);
        final ConstraintLayout mLCargando = view.findViewById(R.id.layoutCargando);
        ImageView loadingImage = view.findViewById(R.id.imgCargando);
        final TextView mLeyenda = view.findViewById(R.id.leyendaCelular);

        //Animación de carga
        loadingImage.setBackgroundResource(R.drawable.loading);
        ((AnimationDrawable) loadingImage.getBackground()).start();

        mLCargando.setVisibility(View.GONE);
        builder.setView(view);

        dialog = builder.create();
        // Outside touches cannot close this dialog; it closes only through terminarRegistro,
        // reached by Cancel or by a successful link.
        dialog.setCanceledOnTouchOutside(false);
        mLCargando.setVisibility(View.GONE);
        dialog.show();

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminarRegistro(newId);
            }
        });

        mEnviarCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLCargando.setVisibility(View.VISIBLE);

                // The number sent is prefix plus digits, e.g. "+52" + "5551234567", with a
                // 120-second timeout; passing the activity ties the callbacks to its lifecycle.
                PhoneAuthProvider.getInstance().verifyPhoneNumber(ext + celular, 120, TimeUnit.SECONDS,
                        CreateAccount.this,
                        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                            @Override
                            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                                super.onCodeSent(verificationId, token);

                                // Kept in the field because the confirm listener builds the
                                // credential from it later; the parameter shadows the field, hence
                                // the qualified name.
                                CreateAccount.this.verificationId = verificationId;

                                mEnviarCodigo.setVisibility(View.GONE);
                                // Confirm becomes visible only after a code is sent, so
                                // verificationId has been set by the time it can be pressed.
                                mConfirmarButton.setVisibility(View.VISIBLE);

                                mLeyenda.setText(getResources().getString(R.string.codigo_enviado));
                                mLCargando.setVisibility(View.GONE);
                            }

                            @Override
                            public void onVerificationCompleted(PhoneAuthCredential credential) {
                                // Firebase may verify the number without the user typing a code,
                                // in which case the supplied credential is linked directly.
                                linkUser(credential, newId);
                            }

                            @Override
                            public void onVerificationFailed(FirebaseException e) {
                                showError("messageverifiedfailed");
                                mLCargando.setVisibility(View.GONE);
                            }
                        });
            }
        });

        mConfirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = String.valueOf(mCodigo.getText());

                // An empty entry is ignored without any message; a non-empty one is paired with
                // the stored verificationId.
                if (code.length() > 0) {
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

                    linkUser(credential, newId);
                }
            }
        });
    }

    /**
     * Attaches the phone credential to the currently signed-in account from registrarUsuario; on
     * success registration finishes, otherwise the message is shown and the dialog stays open so
     * the user can resend or retype.
     */
    private void linkUser(PhoneAuthCredential credential, final String newId) {
        mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    terminarRegistro(newId);
                } else {
                    Log.w("Failed", task.getException());
                    showError(task.getException().getMessage());
                }
            }
        });
    }

    /**
     * Hands the uid back to the caller as the result Intent's data Uri with RESULT_OK; by this
     * point the dialog field refers to the verification dialog, which is dismissed before
     * finishing.
     */
    public void terminarRegistro(String userId) {
        Intent data = new Intent();
        data.setData(Uri.parse(userId));
        setResult(RESULT_OK, data);
        cargandoLayout.setVisibility(View.GONE);
        dialog.dismiss();
        finish();
    }

    /**
     * Takes either one of this class's short codes or a raw exception message; form problems
     * become errors on the matching field, others become toasts, unknown text is toasted as is,
     * and the loading overlay is hidden in every case.
     */
    public void showError(String codeOrMessage) {
        switch (codeOrMessage) {
            // Matches Firebase's English duplicate-email message exactly; any other wording of
            // that error falls to the default toast.
            case "The email address is already in use by another account.":
                mCorreo.setError("El correo electrónico ya está en uso por otra cuenta.");
                break;
            case "emailnecessary":
                mCorreo.setError("El correo electrónico es obligatorio.");
                break;
            case "passlow":
                mPass.setError("La contraseña debe tener al menos 6 caracteres.");
                break;
            case "passdontmatch":
                mPassRepetir.setError("Las contraseñas no coinciden.");
                break;
            case "namenecessary":
                mNombre.setError("El nombre es obligatorio.");
                break;
            case "cellphoneerror":
                mCelular3.setError("El número móvil es incorrecto.");
                break;
            case "photonecessary":
                Toast.makeText(CreateAccount.this, "Subir una foto de perfil es obligatorio.", Toast.LENGTH_SHORT).show();
                break;
            case "cellphonebusy":
                Toast.makeText(CreateAccount.this, "El teléfono móvil ya está en uso por otro usuario.", Toast.LENGTH_SHORT).show();
                break;
            case "createusererror":
                Toast.makeText(CreateAccount.this, "Ocurrió un error. Intente de nuevo.", Toast.LENGTH_SHORT).show();
                break;
            case "messageverifiedfailed":
                Toast.makeText(CreateAccount.this, "Ocurrió un error al enviar el SMS de verificación.", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(CreateAccount.this, codeOrMessage, Toast.LENGTH_SHORT).show();
                break;
        }
        cargandoLayout.setVisibility(View.GONE);
    }

    //Cuando se otorgan los permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSON_RESPONSE) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry; a refusal does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        }
    }

    /**
     * Maps a spinner label to the phone prefix prepended before SMS verification; two labels share
     * "+1", and any unlisted label returns "", so the number would go out without a prefix.
     */
    public String getExt(String txt) {
        String ext = "";

        switch (txt) {
            case "MX":
                ext = "+52";
                break;
            case "DO":
                ext = "+1";
                break;
            case "GT":
                ext = "+502";
                break;
            case "EUA":
                ext = "+1";
                break;
            default:
                break;
        }
        return ext;
    }

    //Método de llamada de fotos (Cámara y galería)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored, leaving any earlier picture in newBytesPhoto untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_CAMERA:
                    // The camera wrote the picture to the file passed as EXTRA_OUTPUT, so the data
                    // Intent is not read here and the file is loaded from the saved path.
                    File file = new File(mCurrentPhotoPath);
                    Bitmap selectedPhoto = null;
                    try {
                        selectedPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                        if (selectedPhoto != null) {
                            getPhoto(selectedPhoto);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "No se pudo leer la foto.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CHOOSE_PHOTO_GALLERY:
                    // The gallery answer carries the picked image as a content Uri in the result
                    // Intent's data.
                    resultUri = data.getData();
                    Bitmap selectedGalleryPhoto;
                    try {
                        selectedGalleryPhoto = MediaStore.Images.Media.getBitmap(getApplication().getContentResolver(), resultUri);
                        if (selectedGalleryPhoto != null) {
                            getPhoto(selectedGalleryPhoto);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "No se pudo leer la foto.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Runs only if some app handles image capture; if none does, nothing happens and the chooser
     * stays open. The file is exposed through FileProvider, whose authority string must equal the
     * one the provider declares, and the chooser closes even when the file could not be created.
     */
    private void takePhoto() {
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (photo.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.w("Error", ex.getMessage());
            }
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(CreateAccount.this, "com.tellalio.www.tellalio.fileprovider", photoFile);
                photo.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(photo, TAKE_PHOTO_CAMERA);
            }
            dialog.dismiss();
        }
    }

    /**
     * Cuts the largest centered square from the bitmap: for 4000x3000, newWidth and newHeight are
     * 3000 and cropW is (4000-3000)/2 = 500 with cropH clamped to 0; for 3000x4000 the square is
     * again 3000 with cropH 500 and cropW clamped to 0.
     */
    private void getPhoto(Bitmap selectedPhoto) {
        int height = selectedPhoto.getHeight();
        int width = selectedPhoto.getWidth();
        int newWidth = height > width ? width : height;
        int newHeight = height > width ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = cropW < 0 ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = cropH < 0 ? 0 : cropH;
        Bitmap cropImg = Bitmap.createBitmap(selectedPhoto, cropW, cropH, newWidth, newHeight);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG quality 20 out of 100 keeps the upload small; these bytes are exactly what
        // registrarUsuario uploads.
        cropImg.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
        newBytesPhoto = byteArrayOutputStream.toByteArray();
        // The preview is circle-cropped only on screen; the stored bytes stay square.
        Glide.with(getApplication()).load(newBytesPhoto).apply(RequestOptions.circleCropTransform()).into(btnSubirFoto);
        btnSubirFoto.setBackgroundResource(R.drawable.circle_white);
    }

    @Override
    public void onBackPressed() {
        // Behaves like the back arrow: finishing without setResult gives the caller the default
        // cancelled result.
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    /**
     * Names the file with a timestamp prefix and lets createTempFile append a unique suffix so
     * repeated shots don't clash; it lives in the app's external Pictures directory, and its path
     * is kept for onActivityResult.
     */
    private File createImageFile() throws IOException {
        String timeStamped = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamped + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
