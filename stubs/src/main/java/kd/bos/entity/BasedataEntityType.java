/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a basedata entity; its name is the field "name".
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String table, String pkColumn, boolean stringPk, String displayName) {
        super(name, table, pkColumn, stringPk, displayName);
    }

    public String getNameProperty() {
        return "name";
    }
}
