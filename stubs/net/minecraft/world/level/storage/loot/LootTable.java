// Stand-in for Minecraft's LootTable (not served by any registry): the pools a table rolls, read from its JSON file.
// The tables here use constant rolls of plain item entries, so only those are read; a table with more (conditions,
// functions, other entries) is refused when loaded, and, as in the host, a table that cannot be read drops nothing.
package net.minecraft.world.level.storage.loot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public class LootTable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;

    private record Pool(int rolls, List<Item> entries) {
    }

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** The table data/<namespace>/loot_table/<path>.json on the classpath; EMPTY when there is none or it cannot be read. */
    public static LootTable load(ResourceLocation id) {
        URL file = LootTable.class.getClassLoader().getResource("data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json");
        if (file == null) return EMPTY;
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            refuseMore(json);
            List<Pool> pools = new ArrayList<>();
            for (JsonElement pool : json.getAsJsonArray("pools")) {
                refuseMore(pool.getAsJsonObject());
                List<Item> entries = new ArrayList<>();
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    refuseMore(entry.getAsJsonObject());
                    if (!entry.getAsJsonObject().get("type").getAsString().equals("minecraft:item"))
                        throw new IllegalArgumentException("Unsupported entry " + entry);
                    entries.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString())));
                }
                pools.add(new Pool(pool.getAsJsonObject().get("rolls").getAsInt(), entries));
            }
            return new LootTable(pools);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't parse loot table {}", id, e);
            return EMPTY;
        }
    }

    private static void refuseMore(JsonObject json) {
        if (json.has("conditions") || json.has("functions")) throw new IllegalArgumentException("Unsupported conditions or functions in " + json);
    }

    /** Each pool rolls its count of times, each roll taking one of its entries. */
    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        for (Pool pool : pools)
            for (int roll = 0; roll < pool.rolls && !pool.entries.isEmpty(); roll++)
                drops.add(new ItemStack(pool.entries.get(params.getLevel().getRandom().nextInt(pool.entries.size()))));
        return drops;
    }
}
