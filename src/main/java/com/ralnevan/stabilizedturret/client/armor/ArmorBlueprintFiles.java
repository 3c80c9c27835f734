/*
 * Stores armor blueprints as compressed NBT files ending in .nbt under one root folder, and also
 * lists and reads files in its single and multi subfolders. save validates the name, rejects
 * clashes with any listed file regardless of case, and writes through a temporary file. read and
 * readKind go through readTag, which confines path and size before parsing and then checks format
 * and version. encode and decode mirror each other: Format and Version, then either a Mesh
 * compound or the Bounds, Cells and Shape arrays.
 */
package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

final class ArmorBlueprintFiles {
    static final int MAX_NAME = 64;
    private static final String FORMAT = "create_fire_control:armor_blueprint";
    /**
     * The same 4 MiB cap serves as the file size limit and as the NBT reader's accounting limit.
     */
    private static final long MAX_FILE_SIZE = 4L * 1024L * 1024L;
    /**
     * Windows device names such as CON or COM1, in any letter case and with or without an
     * extension.
     */
    private static final Pattern RESERVED = Pattern.compile(
            "(?i)(CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])([.].*)?"
    );
    private static final String EXTENSION = ".nbt";

    private final Path root;

    ArmorBlueprintFiles(Path root) {
        // Normalised once, so that readTag can compare parent folders with equals.
        this.root = root.toAbsolutePath().normalize();
    }

    Path folder() throws IOException {
        return Files.createDirectories(root);
    }

    private List<Path> legacyFolders() {
        return List.of(root.resolve("single"), root.resolve("multi"));
    }

    List<Path> list() throws IOException {
        ArrayList<Path> paths = new ArrayList<>();
        collect(folder(), paths);
        for (Path legacy : legacyFolders())
            if (Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)) collect(legacy, paths);
        // Sorts by name ignoring case, then by exact name, then by path relative to root, so a
        // name present in both root and a legacy folder still keeps a fixed order.
        paths.sort(Comparator.comparing(ArmorBlueprintFiles::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ArmorBlueprintFiles::name)
                .thenComparing(root::relativize));
        return List.copyOf(paths);
    }

    private static void collect(Path folder, List<Path> paths) throws IOException {
        try (var stream = Files.list(folder)) {
            stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && hasExtension(path))
                    .forEach(paths::add);
        }
    }

    String displayPath(Path file) {
        return root.relativize(file).toString();
    }

    static String name(Path file) {
        String leaf = file.getFileName().toString();
        // Drops as many characters as the extension has, so "Hull.NBT" gives "Hull"; only files
        // accepted by hasExtension reach it.
        return leaf.substring(0, leaf.length() - EXTENSION.length());
    }

    private static boolean hasExtension(Path file) {
        String leaf = file.getFileName().toString();
        // Requires at least one character before ".nbt", which is matched without regard to case.
        return leaf.length() > EXTENSION.length() && leaf.toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    Path save(String inputName, ArmorBlueprint blueprint) throws IOException {
        String name = inputName.strip();
        // After surrounding whitespace is stripped, rejects empty names, names over 64 characters,
        // trailing dots, reserved device names, control characters and characters such as / \ : *
        // ?.
        if (name.isEmpty() || name.length() > MAX_NAME || name.endsWith(".") || RESERVED.matcher(name).matches()
                || name.codePoints().anyMatch(c -> Character.isISOControl(c) || "<>:\"/\\|?*".indexOf(c) >= 0))
            throw new IllegalArgumentException("name");
        Path target = folder().resolve(name + EXTENSION);
        // Clashes are checked without regard to case against every listed file, legacy folders
        // included.
        if (list().stream().anyMatch(path -> name(path).equalsIgnoreCase(name)))
            throw new FileAlreadyExistsException(target.toString());
        CompoundTag tag = encode(blueprint);
        // The tag goes to a temporary file in root and is then moved to its name. The move has no
        // options, so it fails if the target exists, and the finally block removes the temporary
        // file when the move did not happen.
        Path temporary = Files.createTempFile(root, ".blueprint-", ".tmp");
        try {
            NbtIo.writeCompressed(tag, temporary);
            return Files.move(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    ArmorBlueprint read(Path file) throws IOException {
        CompoundTag tag = readTag(file);
        try {
            return decode(tag);
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("file", malformed);
        }
    }

    ArmorBlueprint.Kind readKind(Path file) throws IOException {
        CompoundTag tag = readTag(file);
        // Reads only the Bounds array, so no shape is built; a Mesh compound always counts as
        // single.
        return !tag.contains("Mesh", Tag.TAG_COMPOUND) && readBounds(tag).multiBlock()
                ? ArmorBlueprint.Kind.MULTI : ArmorBlueprint.Kind.SINGLE;
    }

    private CompoundTag readTag(Path file) throws IOException {
        file = file.toAbsolutePath().normalize();
        Path parent = file.getParent();
        // Accepts only a regular, non-link .nbt file of at most 4 MiB that sits directly in root
        // or in a legacy folder that is a real directory.
        if ((!root.equals(parent)
                && (!legacyFolders().contains(parent) || !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)))
                || !hasExtension(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_FILE_SIZE) throw new IllegalArgumentException("file");
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.create(MAX_FILE_SIZE));
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("file", malformed);
        }
        // Rejects any file whose Format tag differs or whose Version is not 1.
        if (!FORMAT.equals(tag.getString("Format")) || tag.getInt("Version") != 1)
            throw new IllegalArgumentException("file");
        return tag;
    }

    private static CompoundTag encode(ArmorBlueprint blueprint) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Format", FORMAT);
        tag.putInt("Version", 1);
        if (blueprint instanceof ArmorBlueprint.Shape shape) {
            ShapeBounds bounds = shape.bounds();
            tag.putIntArray("Bounds", new int[]{bounds.x(), bounds.y(), bounds.z()});
            tag.putLongArray("Cells", shape.cells().stream().mapToLong(BlockPos::asLong).toArray());
            tag.putIntArray("Shape", shape.document().packed());
        } else if (blueprint instanceof ArmorBlueprint.Mesh mesh) {
            tag.put("Mesh", mesh.document().save());
        }
        return tag;
    }

    private static ArmorBlueprint decode(CompoundTag tag) {
        // A Mesh compound takes precedence, and the other keys are then ignored.
        if (tag.contains("Mesh", Tag.TAG_COMPOUND))
            return new ArmorBlueprint.Mesh(EditableArmorMesh.load(tag.getCompound("Mesh")));
        ShapeBounds bounds = readBounds(tag);
        long[] packed = tag.getLongArray("Cells");
        // Between 1 and 1024 cells are accepted; each long is unpacked with BlockPos.of, the
        // inverse of asLong in encode.
        if (packed.length == 0 || packed.length > 1024)
            throw new IllegalArgumentException("file");
        ArrayList<BlockPos> cells = new ArrayList<>(packed.length);
        for (long value : packed) cells.add(BlockPos.of(value));
        return new ArmorBlueprint.Shape(PolyShape.fromPacked(tag.getIntArray("Shape"), bounds), cells);
    }

    private static ShapeBounds readBounds(CompoundTag tag) {
        int[] raw = tag.getIntArray("Bounds");
        if (raw.length != 3) throw new IllegalArgumentException("file");
        return new ShapeBounds(raw[0], raw[1], raw[2]);
    }
}
