/*
 * Wraps a string key as an entry-mode value whose equality and hash code depend only on that key,
 * so two instances built from equal strings compare equal and hash alike.
 */
package com.tallezo.mathdoc.controller;

public class Wmi2DEntryMode {
    
    private String key;
    
    public Wmi2DEntryMode(String key) {
        this.key = key;
    }
    
    public boolean equals(Wmi2DEntryMode mode2) {
        if (this.key.equals(mode2.key)) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Wmi2DEntryMode && java.util.Objects.equals(key, ((Wmi2DEntryMode) obj).key);
    }
    
    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
    
    public String getKey() {
        return key;
    }

}
