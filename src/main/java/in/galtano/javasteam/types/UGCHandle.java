package in.galtano.javasteam.types;

/**
 * Represents an ID of user-generated content.
 */
public final class UGCHandle extends GlobalID {

    /**
     * Both constructors only delegate to GlobalID and add no state.
     */
    public UGCHandle() {
        super();
    }

    public UGCHandle(long value) {
        super(value);
    }
}
