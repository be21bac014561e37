/*
 * Describes one chassis slot by index, detected type and model string. Two slots are equal when
 * index and type match. The model takes no part in equals or hashCode, and both use the same two
 * fields.
 */
package ex;

public class Slot {
	public static final int MAX = 256;
	
    private int index;
    private Type type = null;
    private String model = null;

    Slot(int index, Type type, String model) {
        this.index = index;
        this.type = type;
        this.model = model;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    @Override
    public String toString() {
        // Builds text such as "Slot 3 DMM: X". The type part is dropped when the type is null, and
        // the model part when the model is null or empty.
        String out = "Slot " + index;

        if(type != null)
            out += " " + type.toString();

        if(model != null && !model.isEmpty())
            out += ": " + model;

        return out;
    }

    @Override
    public boolean equals(Object object) {
        if(object instanceof Slot) {
            Slot obj = (Slot)object;

            return (obj.index == this.index && obj.type == this.type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(index, type);
    }
    
    public enum Type {
        Unknown,
        DMM,
        Switch,
        Comparator,
        DIO,
        LxiSync,
        Fgen,
        VarRes,
        Multifunction,
        RTDSimulator;
    }
}
