/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.fendavio.androidapp.database;

public class DealDetails {
}
