/*
 * Common contract letting each preset field enum expose a key, its label, and key-to-label lookup.
 */
package kd.ai.cvp.common.Enum.perset;

public interface PersetEnum {

    String getKey();

    String getValue(String key);

    String getValue();

}
