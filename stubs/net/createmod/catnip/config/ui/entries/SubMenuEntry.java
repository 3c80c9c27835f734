// Stand-in for catnip's SubMenuEntry (not served by any registry): only the members this mod calls.
package net.createmod.catnip.config.ui.entries;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.SubMenuConfigScreen;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A row opening a nested config group. */
public class SubMenuEntry extends ConfigScreenList.LabeledEntry {
    protected final SubMenuConfigScreen parent;
    protected final ModConfigSpec spec;
    protected final UnmodifiableConfig configGroup;
    protected BoxWidget button;
    protected String path;

    public SubMenuEntry(SubMenuConfigScreen parent, String label, ModConfigSpec spec, UnmodifiableConfig configGroup) {
        super(label);
        this.parent = parent;
        this.spec = spec;
        this.configGroup = configGroup;
        this.path = label;
        this.button = new BoxWidget(0, 0, 35, 16);
        listeners.add(button);
    }
}
