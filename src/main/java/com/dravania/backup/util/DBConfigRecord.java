/*
 * Holds one named database setting as public fields, with host, schema and a default flag;
 * toString returns only the name.
 */
package com.dravania.backup.util;

public class DBConfigRecord {

    public DBConfigRecord() {
    }

    public DBConfigRecord(String name) {
        this.name = name;
    }

    public String name = "";
    public String hostName = "127.0.0.1";
    public String schemaName = "";
    public boolean isDefault = false;

    @Override
    public String toString() {
        return name;
    }
}
