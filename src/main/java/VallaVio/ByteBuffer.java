/*
 * Queues written bytes as separate chunks and hands them back in order. write copies the given
 * range into a new chunk at the end, and read consumes from the front across chunk boundaries, so
 * size always equals bytes written minus bytes read.
 */
package VallaVio;

class ByteBuffer {
    private LinkedChunkList chunks = new LinkedChunkList();
    private int size = 0;
    private ByteOutput output = new ByteOutput();

    public int getSize() {
        return size;
    }

    public byte[] read(int length) {
        int remaining = length;
        output.reset();

        // Example: with chunks of 3 and 4 bytes, read(5) takes all 3 and drops that chunk, then
        // takes 2 from the next, whose offset becomes 2.
        LinkedChunkList.Node node = chunks.first();
        while (remaining > 0 && node != null) {
            Chunk chunk = (Chunk) node.value;
            int available = chunk.data.length - chunk.offset;
            int toCopy = Math.min(available, remaining);

            output.write(chunk.data, chunk.offset, chunk.offset + toCopy);
            chunk.offset += toCopy;
            remaining -= toCopy;

            // Stop at a partly consumed chunk; fully consumed ones are dropped.
            if (chunk.offset != chunk.data.length) break;

            LinkedChunkList.Node oldNode = node;
            node = node.next;
            chunks.remove(oldNode);
        }

        // Size falls by the bytes actually copied, so a request larger than size returns fewer
        // bytes than asked for.
        size -= output.size();
        if (output.getBuffer().length == length) {
            return output.getBuffer();
        } else {
            return output.toByteArray();
        }
    }

    public void write(byte[] data, int offset, int length) {
        Chunk chunk = new Chunk();
        chunk.data = new byte[length];
        // The chunk owns its own copy, so the caller may reuse its array after write returns.
        System.arraycopy(data, offset, chunk.data, 0, length);
        chunks.add(chunk);
        size += length;
    }

    class Chunk {
        public byte[] data;
        public int offset;
    }
}
