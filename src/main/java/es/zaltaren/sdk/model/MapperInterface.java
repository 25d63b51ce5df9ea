/*
 * Single-method contract that returns the model as a String-keyed map of values.
 */
package es.zaltaren.sdk.model;

import java.util.Map;

/**
 * A model that can be written as a map of plain values (for hybrid-app bridges).
 */
public interface MapperInterface {
    Map<String, Object> toMap();
}
