/*
 * Help screen that checks whether the signed-in client has any entry in "historial" and shows
 * either the empty layout or the one for an existing wash. onCreate builds the query for the
 * client's documents, newest first by Fecha, and starts loading the map fragment. It then runs the
 * query once through getLastWash, which takes the first result and toggles the two containers
 * through setVisibility. The map object is only stored when it becomes ready.
 */
package com.tellalio.www.tellalio.Usuario;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.tellalio.www.tellalio.R;

public class UsuarioAyudaActivity extends AppCompatActivity implements OnMapReadyCallback {
    ImageView btnBack;
    SupportMapFragment mapFragment;
    GoogleMap mMap;

    //Firebase
    Query mDoc;
    String mId;

    //Views
    ConstraintLayout mEmpty;
    LinearLayout mExists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario_ayuda);

        //Declaraciones
        btnBack = findViewById(R.id.btnBackAyuda);
        mEmpty = findViewById(R.id.mEmpty);
        mExists = findViewById(R.id.mExists);


        //Inicializar Firebase
        mId = FirebaseAuth.getInstance().getUid();
        // Sorted descending by Fecha, so the first document of a result is the client's latest
        // entry.
        mDoc = FirebaseFirestore.getInstance().collection("historial")
                .whereEqualTo("ClienteId",mId)
                .orderBy("Fecha", Query.Direction.DESCENDING);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; nothing in this class waits for it.
        mapFragment.getMapAsync(this);

        getLastWash();

        //Funcionalidad de los botones
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0,R.anim.slide_out);
            }
        });
    }

    public void getLastWash(){
        mDoc.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    // A failed task changes neither container, so both keep their layout
                    // visibility.
                    if(task.getResult().isEmpty()){
                        setVisibility(View.VISIBLE,View.GONE);
                    }else{
                        DocumentSnapshot document = task.getResult().getDocuments().get(0);
                        String id = document.getId();
                        // Shows the id of the latest entry as a short toast.
                        Toast.makeText(UsuarioAyudaActivity.this,id,Toast.LENGTH_SHORT).show();
                        setVisibility(View.GONE,View.VISIBLE);
                    }
                }
            }
        });

    }
    /**
     * The first argument goes to the empty layout and the second to the existing-wash layout; both
     * callers pass opposite values so only one is shown.
     */
    public void setVisibility(int empty, int exist){
        mEmpty.setVisibility(empty);
        mExists.setVisibility(exist);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0,R.anim.slide_out);
    }
}
