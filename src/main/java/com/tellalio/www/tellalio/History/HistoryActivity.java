/*
 * Shows the signed-in user's wash history, either as client or as washer, depending on the "tipo"
 * extra. onCreate attaches an adapter to the still-empty resultHistory list. getDataHistory then
 * queries "historial" for the documents that belong to the user, and calls getHistory for each one
 * it keeps to fetch the other party's profile. Each profile fetch appends one HistoryObject to the
 * shared list and refreshes the adapter. Rows therefore appear one by one, in the order the
 * fetches complete rather than in query order.
 */
package com.tellalio.www.tellalio.History;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.tellalio.www.tellalio.R;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {

    private ImageView btnBack;
    private TextView txtEmpty;

    private RecyclerView.Adapter mHistoryAdapter;
    private String userId, tipo, url, nombre;
    RecyclerView mHistory;

    /**
     * Rating flag for the document being processed. It is set again for every status 3 or 5
     * document and passed by value to getHistory.
     */
    private int calif;

    /**
     * Shared with the adapter by reference: getDataHistory returns this instance, and getHistory
     * appends to it later, so the adapter sees new items once notified.
     */
    private ArrayList resultHistory = new ArrayList<HistoryObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        btnBack = findViewById(R.id.btnBackHistory);
        txtEmpty = findViewById(R.id.txtEmpty);
        userId = FirebaseAuth.getInstance().getUid();
        // Holds a field name such as "ClienteId". It picks the id field the query matches on, and
        // any value other than "ClienteId" makes the screen treat the user as the washer.
        tipo = getIntent().getExtras().getString("tipo");

        mHistory = findViewById(R.id.list_history);
        mHistory.setNestedScrollingEnabled(false);
        mHistory.setHasFixedSize(true);
        RecyclerView.LayoutManager mHistoryLayoutManager = new LinearLayoutManager(HistoryActivity.this);

        ((LinearLayoutManager) mHistoryLayoutManager).setReverseLayout(true);
        mHistory.setLayoutManager(mHistoryLayoutManager);
        mHistoryAdapter = new HistoryAdapter(getDataHistory(), HistoryActivity.this);
        mHistory.setAdapter(mHistoryAdapter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Slides this screen out with no enter animation for the screen beneath.
                // onBackPressed uses the same pair.
                overridePendingTransition(0,R.anim.slide_out);
            }
        });

    }

    private ArrayList<HistoryObject> getDataHistory() {

        FirebaseFirestore mCloudFirestore = FirebaseFirestore.getInstance();

        // Matches documents whose field named by tipo holds the user's id; for example, tipo
        // "ClienteId" finds the washes this user ordered.
        mCloudFirestore.collection("historial")
                .whereEqualTo(tipo, userId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if(task.isSuccessful()) {

                            if(task.getResult().isEmpty()) {
                                //Si no hay nada del cliente o lavador en la colección
                                txtEmpty.setVisibility(View.VISIBLE);
                            }
                            else {

                                txtEmpty.setVisibility(View.GONE);
                                for (DocumentSnapshot document : task.getResult().getDocuments()) {

                                    // Statuses other than 3 and 5, such as 4, are listed with a
                                    // null price and rating -1. Status must be present, since
                                    // toString is called on it.
                                    if(!(document.get("Status").toString().equals("3")) &&
                                            !(document.get("Status").toString().equals("5"))) {

                                        if(tipo.equals("ClienteId")) {
                                            getHistory(document.getString("LavadorId"), document.getString("Fecha"), null, document.getId(), document.get("Status").toString(), -1);
                                        } else {
                                            getHistory(document.getString("ClienteId"), document.getString("Fecha"), null, document.getId(), document.get("Status").toString(), -1);
                                        }
                                    } else {

                                        //Para saber si se calificó el servicio o no
                                        if(document.get("Calificacion") != null) {
                                            calif = 1;
                                        } else {
                                            calif = 0;
                                        }
                                        // Only the client side carries the rating flag; the washer
                                        // side passes -1, which the adapter never treats as
                                        // unrated. Documents missing the other party's id, Fecha
                                        // or PrecioFinal are skipped.
                                        if(tipo.equals("ClienteId")) {
                                            if(document.get("LavadorId") != null && document.get("Fecha") != null && document.get("PrecioFinal") != null){
                                                getHistory(document.getString("LavadorId"), document.getString("Fecha"), document.get("PrecioFinal").toString(), document.getId(), document.get("Status").toString(), calif);
                                            }
                                        } else {
                                            if(document.get("ClienteId") != null && document.get("Fecha") != null && document.get("PrecioFinal") != null){
                                                getHistory(document.getString("ClienteId"), document.getString("Fecha"), document.get("PrecioFinal").toString(), document.getId(), document.get("Status").toString(), -1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        // Returns before the query completes, so the caller receives the list in its current,
        // normally empty, state.
        return resultHistory;
    }

    /**
     * Reads the other party's profile, from "lavadores" for a client or "usuarios" for a washer,
     * and adds one row built from its nombre and profileUrl. If the read fails or the document is
     * absent, that entry is never added.
     */
    private void getHistory(String clientOrWasherId, final String fecha, final String precio, final String washId, final String status, final int calif) {
        DocumentReference docRef = null;
        if(tipo.equals("ClienteId")) {
            docRef = FirebaseFirestore.getInstance().document("lavadores/" + clientOrWasherId);
        } else {
            docRef = FirebaseFirestore.getInstance().document("usuarios/" + clientOrWasherId);
        }

        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful() && task.getResult().exists()) {
                    HistoryObject obj = new HistoryObject(task.getResult().getString("nombre"), fecha, precio, task.getResult().getString("profileUrl"), washId, tipo, status, calif);
                    resultHistory.add(obj);
                    // Full refresh after each add, because items arrive one at a time from
                    // separate callbacks.
                    mHistoryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0,R.anim.slide_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
