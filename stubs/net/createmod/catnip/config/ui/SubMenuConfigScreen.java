// Stand-in for catnip's SubMenuConfigScreen (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.createmod.catnip.config.ui.entries.BooleanEntry;
import net.createmod.catnip.config.ui.entries.EnumEntry;
import net.createmod.catnip.config.ui.entries.NumberEntry;
import net.createmod.catnip.config.ui.entries.SubMenuEntry;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Page showing one config group: a row list, a search box and the save, discard, reset and back
 * buttons. The list has a row for each entry of the group: a sub-menu row for a nested group, and
 * a boolean, enum or number row for a value of that type. Pending edits live in
 * {@link ConfigHelper#changes}.
 */
public class SubMenuConfigScreen extends ConfigScreen {
    public final ModConfig.Type type;
    protected ModConfigSpec spec;
    protected UnmodifiableConfig configGroup;
    protected ConfigScreenList list;
    protected EditBox search;
    protected BoxWidget resetAll;
    protected BoxWidget saveChanges;
    protected BoxWidget discardChanges;
    protected BoxWidget goBack;
    public String title;

    public SubMenuConfigScreen(Screen parent, String title, ModConfig.Type type, ModConfigSpec spec,
            UnmodifiableConfig configGroup) {
        super(parent);
        this.type = type;
        this.spec = spec;
        this.title = title;
        this.configGroup = configGroup;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void init() {
        super.init();
        list = new ConfigScreenList();
        configGroup.valueMap().forEach((key, entry) -> {
            String label = toHumanReadable(key);
            if (entry instanceof UnmodifiableConfig nested) {
                list.children().add(new SubMenuEntry(this, label, spec, nested));
            } else if (entry instanceof ModConfigSpec.ConfigValue value) {
                ModConfigSpec.ValueSpec valueSpec = value.getSpec();
                Object example = value.getDefault();
                if (example instanceof Boolean) list.children().add(new BooleanEntry(label, value, valueSpec));
                else if (example instanceof Enum<?>) list.children().add(new EnumEntry(label, value, valueSpec));
                else if (example instanceof Number) list.children().add(new NumberEntry(label, value, valueSpec));
            }
        });
        search = addRenderableWidget(new EditBox(font, width / 2 - 100, 30, 200, 20, Component.empty()));
        resetAll = addRenderableWidget(new BoxWidget(width / 2 + 135, 50, 20, 20));
        saveChanges = addRenderableWidget(new BoxWidget(width / 2 - 160, 50, 20, 20));
        discardChanges = addRenderableWidget(new BoxWidget(width / 2 - 160, 75, 20, 20));
        goBack = addRenderableWidget(new BoxWidget(width / 2 - 160, 100, 20, 20));
    }

    /** The rows the page's list shows. */
    public ConfigScreenList getList() {
        return list;
    }

    /** Drops the pending edits. */
    protected void clearChanges() {
        ConfigHelper.changes.clear();
    }

    /** Writes the pending edits into their config values, then drops them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void saveChanges() {
        ConfigHelper.changes.forEach((path, value) -> {
            if (spec.getValues().get(path) instanceof ModConfigSpec.ConfigValue configValue) configValue.set(value);
        });
        clearChanges();
    }

    /** Restores every value below group to its default. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void resetConfig(UnmodifiableConfig group) {
        group.valueMap().values().forEach(value -> {
            if (value instanceof UnmodifiableConfig nested) resetConfig(nested);
            else if (value instanceof ModConfigSpec.ConfigValue configValue) configValue.set(configValue.getDefault());
        });
    }
}
