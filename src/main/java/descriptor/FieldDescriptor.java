/*
 * Holds a field name with a map of properties and gives equality and hashing over both. The of()
 * factory makes one with an empty map.
 */
package descriptor;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }

    /**
     * This uses the shared immutable empty map, so putting into its properties throws.
     */
    public static FieldDescriptor of(String str) {
        return new FieldDescriptor(str, Collections.EMPTY_MAP);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FieldDescriptor) {
                FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
                if (this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the name's hash plus the map's hash, so descriptors that are equal
        // hash alike.
        return this.properties.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Only the map's values are printed, not its keys.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
