package functions;

import in.galtano.javasteam.types.ChunkData;

import java.util.function.ToLongFunction;

/** Sort key of a chunk (kind 1): its offset in the file. */
public final class ChunkLongKey implements ToLongFunction<ChunkData> {

    public final int kind;

    public ChunkLongKey(int kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(ChunkData chunk) {
        return chunk.getOffset();
    }
}
