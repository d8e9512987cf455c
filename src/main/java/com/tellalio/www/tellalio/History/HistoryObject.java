/*
 * Read-only value holder for one history row. HistoryActivity fills it from a historial document
 * plus the other party's profile, and HistoryAdapter reads it.
 */
package com.tellalio.www.tellalio.History;

public class HistoryObject {

    private String nombre, fecha, precio, urlImg, washId, tipo, status;
    /**
     * 1 when rated, 0 when a client's status 3 or 5 wash is unrated, -1 when no rating applies.
     */
    private int calificacion;

    public HistoryObject(String nombre, String fecha, String precio, String urlImg, String washId, String tipo, String status, int calificacion) {

        this.nombre = nombre;
        this.fecha = fecha;
        // Null for entries whose status is neither 3 nor 5.
        this.precio = precio;
        this.urlImg = urlImg;
        this.washId = washId;
        this.tipo = tipo;
        this.status = status;
        this.calificacion = calificacion;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFecha() {
        return fecha;
    }

    public String getPrecio() {
        return precio;
    }

    public String getUrlImg() {
        return this.urlImg;
    }

    public String getWashId() {
        return washId;
    }

    public String getTipo() {
        return tipo;
    }

    public String getStatus() {
        return status;
    }

    public int getCalificacion() {
        return calificacion;
    }
}
