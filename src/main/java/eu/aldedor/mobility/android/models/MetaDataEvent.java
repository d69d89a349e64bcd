/*
 * A typed metadata event carried to the app as a Serializable Intent extra. type groups events,
 * name holds the reading, and value is optional; value should itself be Serializable, like the
 * Integer battery level, for the extra to be written.
 */
package eu.aldedor.mobility.android.models;

import java.io.Serializable;

/**
 * A metadata event sent to the app, such as a new battery level or audio route.
 */

public class MetaDataEvent implements Serializable {

    public String type;
    public String name;
    public Object value;

    /**
     * Leaves value null; audio route events use this form and put the route in name.
     */
    public MetaDataEvent(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public MetaDataEvent(String type, String name, Object value) {
        this(type, name);
        this.value = value;
    }
}
