/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the row type of an entry.
 */
package kd.bos.entity;

public class EntryType extends MainEntityType {

    public EntryType(String name, String table, String pkColumn) {
        super(name, table, pkColumn, false, name);
    }
}
