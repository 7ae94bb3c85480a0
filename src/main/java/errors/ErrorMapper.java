package errors;

/** Maps a {@code DepotException} code (1-based) to the ordinal of its error kind. */
public final class ErrorMapper {

    private ErrorMapper() {
    }

    public static int ordinal(int code) {
        return code - 1;
    }
}
