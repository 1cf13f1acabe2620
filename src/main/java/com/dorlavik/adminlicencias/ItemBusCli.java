/*
 * Plain data holder with public fields for one search result row.
 */
package com.dorlavik.adminlicencias;

public class ItemBusCli {
    public String Nombre;
    public int idlic;
    public String queapp;
    public String CodCli;
    public String tlf;
    public String email;
    public String lic;
}
