/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();
}
