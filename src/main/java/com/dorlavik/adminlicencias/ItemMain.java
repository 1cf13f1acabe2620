/*
 * Plain data holder with public fields for one list entry.
 */
package com.dorlavik.adminlicencias;

public class ItemMain {
    public String Nombre;
    public String fecha;
    public int idlic;
    public String queapp;
}
