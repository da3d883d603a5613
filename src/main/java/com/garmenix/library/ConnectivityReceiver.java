/*
 * Declares an empty class with no fields or methods.
 */
package com.garmenix.library;

public class ConnectivityReceiver {

}
