package app.depot;

import in.galtano.javasteam.types.ChunkData;

/**
 * Binds one chunk to the {@link DepotFile} slot that owns it.
 */
public final class FileChunk {
	public final DepotFile file;
	public final ChunkData chunk;

	/**
	 * Creates the pairing, recording which file slot a chunk's bytes belong to.
	 */
	public FileChunk(DepotFile file, ChunkData chunk) {
		// Both references are final, so a chunk stays bound to one file slot for its lifetime.
		this.file = file;
		this.chunk = chunk;
	}
}
