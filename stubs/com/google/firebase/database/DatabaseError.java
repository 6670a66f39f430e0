// Stand-in for the Firebase Realtime Database (not served by any registry): why a read was
// cancelled. The local database never cancels one.
package com.google.firebase.database;

public class DatabaseError {

    private final String details;

    public DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
