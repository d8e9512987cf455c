// Stands in for Firebase's DocumentSnapshot (part of a small working replacement of Firestore, written
// for this project): a copy of one document as it was when read. Values come back as written.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    /** A private copy of the fields, or null when the document does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    /** A copy of all fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    /** The field's value, or null when the field or the document is missing. */
    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    boolean has(String field) {
        return data != null && data.containsKey(field);
    }

    /** Null when missing; a value that is not a String is an error, as in Firestore. */
    public String getString(String field) {
        return typed(field, String.class);
    }

    /** Null when missing; a value that is not a Boolean is an error, as in Firestore. */
    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
