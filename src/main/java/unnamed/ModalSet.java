package unnamed;

/**
 * A sound with modes. No sound of this program has one.
 */
interface ModalSet {

	void setMode(int mode);
}
