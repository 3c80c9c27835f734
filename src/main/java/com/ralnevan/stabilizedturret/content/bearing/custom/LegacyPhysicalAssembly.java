/*
 * Reports whether a sub-level UUID is absent from every Sable region file in a folder. Each
 * `.slvls` file's sector index is scanned, and every record, whether stored inline or in an
 * external file, is parsed only for its `uuid` int array. Any I/O or runtime failure is logged and
 * counted as "not missing", so true comes back only when every file was read and none held the id.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;

/** Looks up a sub-level UUID in Sable's saved region files. */
final class LegacyPhysicalAssembly {
    /**
     * Regions use 4096-byte sectors, and each record starts with a 4-byte length followed by one
     * flag byte.
     */
    private static final int SECTOR_SIZE = 4096, RECORD_HEADER_SIZE = 5;

    private LegacyPhysicalAssembly() {}

    static boolean isMissing(Path folder, UUID id) {
        try (var regions = Files.newDirectoryStream(folder, "*.slvls")) {
            for (var path : regions) if (contains(path, id)) return false;
            return true;
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().debug("Could not verify the saved Sable assembly {}", id, failure);
            return false;
        }
    }

    private static boolean contains(Path path, UUID id) throws IOException {
        try (FileChannel file = FileChannel.open(path, StandardOpenOption.READ)) {
            // The first sector is the index: 4096 bytes, which is 1024 ints, one per slot. A zero
            // entry means the slot is empty.
            IntBuffer index = read(file, 0, SECTOR_SIZE).asIntBuffer();
            for (int slot = 0; index.hasRemaining(); slot++) {
                int span = index.get();
                if (span == 0) continue;
                // The high 24 bits give the start sector and the low 8 bits give the sector count.
                // For example, `0x00000302` starts at `3 × 4096 = 12288` and spans 2 sectors,
                // which allows at most `8192 − 5 = 8187` bytes of payload.
                long offset = (long) (span >>> 8) * SECTOR_SIZE;
                ByteBuffer header = read(file, offset, RECORD_HEADER_SIZE);
                // The stored length includes the flag byte, so subtracting 1 leaves the payload
                // size.
                int length = header.getInt() - 1;
                if ((header.get() & SubLevelStorageFile.EXTERNAL_MASK) != 0) {
                    String name = path.getFileName().toString();
                    String stem = name.substring(0, name.length() - ".slvls".length());
                    // For a region named `X.slvls`, slot `n` is read from `X.s/n.slvl` beside it.
                    Path external = path.resolveSibling(stem + ".s").resolve(slot + ".slvl");
                    try (InputStream input = Files.newInputStream(external)) {
                        if (id.equals(readId(input))) return true;
                    }
                } else {
                    if (length <= 0 || length > (span & 255) * SECTOR_SIZE - RECORD_HEADER_SIZE)
                        throw new IOException("Invalid Sable sub-level record length in " + path);
                    ByteBuffer record = read(file, offset + RECORD_HEADER_SIZE, length);
                    if (id.equals(readId(new ByteArrayInputStream(record.array())))) return true;
                }
            }
            return false;
        }
    }

    private static UUID readId(InputStream input) throws IOException {
        var fields = new CollectFields(new FieldSelector(IntArrayTag.TYPE, "uuid"));
        // A `CollectFields` with a `FieldSelector` keeps only the `uuid` int array while parsing.
        // The accounter caps the parse at 32 MiB.
        var limit = NbtAccounter.create(32L * 1024L * 1024L);
        if (SubLevelStorageFile.COMPRESS_DATA) NbtIo.parseCompressed(input, fields, limit);
        else NbtIo.parse(new DataInputStream(input), fields, limit);
        if (fields.getResult() instanceof CompoundTag tag && tag.hasUUID("uuid")) return tag.getUUID("uuid");
        throw new IOException("Sable sub-level has no UUID");
    }

    /**
     * Positional reads can return fewer bytes than asked and don't move the channel, so this loops
     * until the buffer is full. The buffer is returned flipped, ready to read from position 0.
     */
    private static ByteBuffer read(FileChannel file, long offset, int size) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(size);
        while (bytes.hasRemaining()) {
            if (file.read(bytes, offset + bytes.position()) <= 0)
                throw new EOFException("Truncated Sable sub-level region");
        }
        return bytes.flip();
    }
}
