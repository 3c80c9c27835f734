// Stand-in for Sable's SubLevelStorageFile (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.region;

/** Layout flags of the region files sub-levels are saved in. */
public final class SubLevelStorageFile {
    /** Set in a record's flag byte when the record is kept in a separate file. */
    public static final int EXTERNAL_MASK = 0x80;
    /** Whether records are written compressed. */
    public static final boolean COMPRESS_DATA = true;

    private SubLevelStorageFile() {
    }
}
