/*
 * Fixed-size array of untyped slots; subclasses cast each slot back to the type they stored in it.
 */
package unnamed;

public abstract class SlotArray {

	public Object[] slots;

	public SlotArray(int count) {
		slots = new Object[count];
	}

	public final Object getSlot(int index) {
		return slots[index];
	}

	public final void setSlot(int index, Object value) {
		slots[index] = value;
	}
}
