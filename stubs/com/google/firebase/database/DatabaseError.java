// Stand-in for Firebase Realtime Database (not served here): an error handed to onCancelled,
// which this stand-in never raises.
package com.google.firebase.database;

public class DatabaseError {
}
