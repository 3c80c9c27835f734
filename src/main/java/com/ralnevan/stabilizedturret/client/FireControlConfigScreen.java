/*
 * Shows the Fire Control settings in Catnip's submenu config screen, with translated labels,
 * tooltips, search text and confirmation prompts. A screen is either a hub, listing category
 * entries over an empty group and never editable, or a page for one config group. The constructor
 * collapses chains of single nested groups. init rebuilds Catnip's rows into a translated list and
 * routes save, discard, reset and back through confirmations. tick rebuilds the screen when the
 * language, editability or armor hole availability changes, and refreshes rows whose stored value
 * changed outside pending edits. Server settings are saved through
 * FireControlSettings.saveServerChanges instead of Catnip's default save.
 */
package com.ralnevan.stabilizedturret.client;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.createmod.catnip.config.ui.ConfigHelper;
import net.createmod.catnip.config.ui.ConfigScreen;
import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.SubMenuConfigScreen;
import net.createmod.catnip.config.ui.entries.EnumEntry;
import net.createmod.catnip.config.ui.entries.SubMenuEntry;
import net.createmod.catnip.config.ui.entries.ValueEntry;
import net.createmod.catnip.gui.ConfirmationScreen;
import net.createmod.catnip.gui.element.TextStencilElement;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.createmod.catnip.lang.FontHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.lwjgl.glfw.GLFW;

public final class FireControlConfigScreen extends SubMenuConfigScreen {

    /**
     * Selects the server save path and the locked notice; the hub constructor sets it only when
     * the category is "server", and child pages inherit it.
     */
    private final boolean serverSettings;
    private final String category;
    private final Component localizedTitle;
    /**
     * A non-empty list marks this screen as a hub, so editable() returns false and back navigation
     * and the leaving prompt behave differently.
     */
    private final List<Category> categories;
    /**
     * The full unfiltered row list, which the search responder copies back into list.children() on
     * each query.
     */
    private final List<ConfigScreenList.Entry> translatedEntries = new ArrayList<>();
    /**
     * Maps each row to its searchable text, the translated name plus the dotted path; identity
     * keys keep separate rows apart even if they compare equal.
     */
    private final Map<ConfigScreenList.Entry, String> searchNames = new IdentityHashMap<>();
    private final Map<ValueEntry<?>, ModConfigSpec.ConfigValue<?>> valueFields = new IdentityHashMap<>();
    /**
     * The last value seen for each row, which tick compares against the live config value to spot
     * outside changes.
     */
    private final Map<ValueEntry<?>, Object> observedValues = new IdentityHashMap<>();
    /**
     * These three fields snapshot the conditions at the last init, so tick can tell when the
     * widgets must be rebuilt.
     */
    private Language renderedLanguage;
    private boolean renderedEditable;
    private boolean renderedArmorHoleLimit;
    /**
     * Keys leading to the shown group; nested group labels and child screens extend it.
     */
    private List<String> groupPath;

    FireControlConfigScreen(
            final Screen parent,
            final Component title,
            final ModConfigSpec spec,
            final UnmodifiableConfig group,
            final boolean serverSettings,
            final String category
    ) {
        // Opens a plain group page with an empty path and no categories.
        this(parent, title, spec, group, serverSettings, category, List.of(), List.of());
    }

    FireControlConfigScreen(
            final Screen parent,
            final String category,
            final String titleKey,
            final List<Category> categories
    ) {
        // The hub uses an empty in-memory group, so its list holds only the category entries.
        this(
                parent,
                FireControlConfigMenu.text(titleKey),
                FireControlSettings.SERVER_SPEC,
                Config.inMemory(),
                category.equals("server"),
                category,
                List.of(),
                categories
        );
    }

    private FireControlConfigScreen(
            final Screen parent,
            final Component title,
            final ModConfigSpec spec,
            final UnmodifiableConfig group,
            final boolean serverSettings,
            final String category,
            final List<String> groupPath,
            final List<Category> categories
    ) {
        // Catnip gets a plain string title; the component is kept separately so init can re-read
        // it after a language change.
        super(parent, title.getString(), ModConfig.Type.COMMON, spec, group);
        this.localizedTitle = title;
        this.serverSettings = serverSettings;
        this.category = category;
        this.groupPath = groupPath;
        this.categories = categories;
        // Descends while the group holds exactly one entry and that entry is itself a group. For
        // example {a: {b, c}} becomes the group under a with groupPath [a], showing b and c
        // directly. An empty group or a single value stops the loop.
        while (configGroup.valueMap().size() == 1) {
            Map.Entry<String, Object> only = configGroup.valueMap().entrySet().iterator().next();
            if (!(only.getValue() instanceof UnmodifiableConfig nested)) {
                break;
            }
            ArrayList<String> path = new ArrayList<>(this.groupPath);
            path.add(only.getKey());
            this.groupPath = List.copyOf(path);
            configGroup = nested;
        }
        modID = "create_fire_control";
    }

    @Override
    protected void init() {
        // The query and scroll position are kept so a rebuild caused by tick does not lose them;
        // on the first open search and list are still null.
        String previousQuery = search == null ? "" : search.getValue();
        double previousScroll = list == null ? 0.0 : list.getScrollAmount();
        if (list != null) {
            // Cleared only on a rebuild, when an earlier list exists.
            ConfigScreenList.currentText = null;
        }

        // Keep the Fire Control id bound before Catnip creates the list, search bar, buttons and
        // standard Catnip submenu entries.
        modID = "create_fire_control";
        title = localizedTitle.getString();
        super.init();

        // Indexes Catnip's own rows by config value so translated rows can reuse their widgets and
        // change tracking; every ValueEntry must implement ConfigValueRow for this cast.
        IdentityHashMap<ModConfigSpec.ConfigValue<?>, ValueEntry<?>> nativeValues = new IdentityHashMap<>();
        for (ConfigScreenList.Entry entry : list.children()) {
            if (entry instanceof ValueEntry<?> valueEntry) {
                nativeValues.put(((ConfigValueRow) valueEntry).fireControl$configValue(), valueEntry);
            }
        }

        renderedLanguage = Language.getInstance();
        renderedEditable = editable();
        renderedArmorHoleLimit = FireControlSettings.armorHoleLimitAvailable();
        translatedEntries.clear();
        searchNames.clear();
        valueFields.clear();
        observedValues.clear();
        // Category entries go first; each one opens its target with this screen as parent.
        for (Category target : categories) {
            Component name = FireControlConfigMenu.text(target.key());
            var entry = new TranslatedSubMenuEntry(
                    this,
                    name,
                    spec,
                    configGroup,
                    target.key(),
                    () -> target.open().accept(this)
            );
            translatedEntries.add(entry);
            searchNames.put(entry, name.getString() + " " + target.key());
        }

        for (Map.Entry<String, Object> pair : configGroup.valueMap().entrySet()) {
            String key = pair.getKey();
            Object setting = pair.getValue();
            if (setting instanceof UnmodifiableConfig nested) {
                ArrayList<String> path = new ArrayList<>(groupPath);
                path.add(key);
                // Nested groups get labels from their full key path, with the spec's level
                // translation key passed as the fallback key.
                Component name = FireControlConfigLanguage.label(path, spec.getLevelTranslationKey(path));
                var entry = new TranslatedSubMenuEntry(
                        this,
                        name,
                        spec,
                        nested,
                        String.join(".", path),
                        () -> Minecraft.getInstance().setScreen(new FireControlConfigScreen(this, name, spec, nested, serverSettings, category, path, List.of()))
                );
                translatedEntries.add(entry);
                searchNames.put(entry, name.getString() + " " + String.join(".", path));
                continue;
            }

            // Skips anything that is not a config value, and hides the armor hole limit while that
            // option is unavailable.
            if (!(setting instanceof ModConfigSpec.ConfigValue<?> value)
                    || value == FireControlSettings.ARMOR_MAX_HOLES_PER_BLOCK
                        && !renderedArmorHoleLimit) {
                continue;
            }
            ModConfigSpec.ValueSpec valueSpec = spec.getSpec().get(value.getPath());
            MutableComponent label = FireControlConfigLanguage.label(value.getPath(), valueSpec.getTranslationKey());
            ValueEntry<?> valueEntry = nativeValues.get(value);
            ConfigScreenList.LabeledEntry labeled;
            // Without a matching Catnip row, a label-only entry is shown with no editing control.
            if (valueEntry == null) {
                labeled = new ConfigScreenList.LabeledEntry(label.getString());
            } else {
                labeled = valueEntry;
                ((ConfigValueRow) valueEntry).fireControl$setLabel(label);
                valueFields.put(valueEntry, value);
                // Seeds the value tick compares against, so only changes after this point refresh
                // the row.
                observedValues.put(valueEntry, value.get());
                if (valueEntry instanceof EnumEntry enumEntry) {
                    ((ConfigEnumRow) enumEntry).fireControl$setTranslation(FireControlConfigLanguage::value);
                    // Forces the enum row to redraw its current value with the new translation.
                    enumEntry.onValueChange();
                }
            }
            String tooltip = FireControlConfigLanguage.tooltipKey(value.getPath(), valueSpec.getTranslationKey());
            // The tooltip is rebuilt from scratch: label, optional gray wrapped description, then
            // the default value line.
            labeled.getLabelTooltip().clear();
            labeled.getLabelTooltip().add(label);
            if (tooltip != null) {
                labeled.getLabelTooltip().addAll(FontHelper.cutTextComponent(
                        Component.translatable(tooltip),
                        FontHelper.Palette.ALL_GRAY
                ));
            }
            labeled.getLabelTooltip().add(Component.translatable(
                    "screen.create_fire_control.config.default_value",
                    FireControlConfigLanguage.value(value.getDefault())
            ));
            translatedEntries.add(labeled);
            searchNames.put(labeled, label.getString() + " " + String.join(".", value.getPath()));
        }
        // Catnip rows that were not matched, such as the hidden armor hole row, are dropped here.
        list.children().clear();
        list.children().addAll(translatedEntries);

        search.setHint(FireControlConfigMenu.text("search"));
        // Case-insensitive substring match on searchNames; an empty query matches every row
        // because contains("") is true, and scrolling resets to the top.
        search.setResponder(query -> {
            String needle = query.toLowerCase(Locale.ROOT);
            list.children().clear();
            for (ConfigScreenList.Entry entry : translatedEntries) {
                if (searchNames.getOrDefault(entry, "")
                        .toLowerCase(Locale.ROOT)
                        .contains(needle)) {
                    list.children().add(entry);
                }
            }
            list.setScrollAmount(0.0);
        });

        localizeControl(saveChanges, "save");
        localizeControl(discardChanges, "discard");
        localizeControl(resetAll, "reset");
        localizeControl(goBack, "back");
        saveChanges.withCallback(() -> FireControlConfigMenu.interact(() ->
                confirm("save_prompt", this::saveChanges)));
        discardChanges.withCallback(() -> FireControlConfigMenu.interact(() ->
                confirm("discard_prompt", this::clearChanges)));
        // Most pages reset the whole spec, but the polyhedral armor, weapon block damage and
        // air-to-air hit effect pages reset only their own group; resetConfig still refuses when
        // the page is not editable.
        resetAll.withCallback(() -> FireControlConfigMenu.interact(() -> confirm("reset_prompt", () ->
                resetConfig(!isPolyhedralArmorPage()
                        && !isWeaponBlockDamagePage()
                        && !isAirToAirHitEffectPage()
                        ? spec.getValues()
                        : configGroup))));
        goBack.withCallback(() -> FireControlConfigMenu.interact(this::onClose));
        // Read-only is applied before restoring the query. setValue runs the search responder,
        // which resets scrolling, so the saved scroll is restored after it.
        applyReadOnly();
        search.setValue(previousQuery);
        list.setScrollAmount(previousScroll);
    }

    private void localizeControl(BoxWidget widget, String key) {
        widget.setMessage(FireControlConfigMenu.text(key));
        widget.getToolTip().clear();
        widget.getToolTip().add(FireControlConfigMenu.text(key));
        // Adds the optional explanation only when a translation for it exists.
        String hint = "screen.create_fire_control.config." + key + "_tooltip";
        // Adds the optional explanation only when a translation for it exists.
        if (I18n.exists(hint)) {
            widget.getToolTip().addAll(FontHelper.cutTextComponent(
                    Component.translatable(hint),
                    FontHelper.Palette.ALL_GRAY
            ));
        }
    }

    /**
     * Runs the action only when the user accepts; declining just closes the prompt.
     */
    private void confirm(String key, Runnable action) {
        new LocalizedConfirmation(false)
                .centered()
                .withText(FireControlConfigMenu.text(key))
                .withAction(accepted -> {
                    if (accepted) {
                        action.run();
                    }
                })
                .open(this);
    }

    /**
     * Offers save, don't save and cancel, with the number of pending changes shown in the text.
     */
    public void showLeavingPrompt(final Consumer<ConfirmationScreen.Response> action) {
        new LocalizedConfirmation(true)
                .centered()
                .withText(Component.translatable(
                        "screen.create_fire_control.config.leaving_prompt",
                        ConfigHelper.changes.size()
                ))
                .withThreeActions(action)
                .open(this);
    }

    @Override
    public void onClose() {
        ConfigScreenList.currentText = null;
        // Pending changes survive a move back to a group page (a parent with no categories), so
        // the prompt appears only when returning to a hub or to a screen outside Fire Control.
        if (ConfigHelper.changes.isEmpty()
                || parent instanceof FireControlConfigScreen configParent && configParent.categories.isEmpty()) {
            Minecraft.getInstance().setScreen(parent);
            return;
        }
        showLeavingPrompt(response -> {
            // Cancel leaves this screen open and keeps the changes pending.
            if (response == ConfirmationScreen.Response.Cancel) {
                return;
            }
            if (response == ConfirmationScreen.Response.Confirm) {
                saveChanges();
            } else {
                clearChanges();
            }
            Minecraft.getInstance().setScreen(parent);
        });
    }

    @Override
    public boolean keyPressed(final int key, final int scanCode, final int modifiers) {
        // Backspace goes back only when the parent is a hub and no text box has focus, so typing
        // in a field still deletes characters.
        if (key == GLFW.GLFW_KEY_BACKSPACE
                && !(getFocused() instanceof EditBox)
                && parent instanceof FireControlConfigScreen configParent
                && !configParent.categories.isEmpty()) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Disables reset and every widget in value rows; tick calls it again on every tick as well as
     * after init.
     */
    private void applyReadOnly() {
        if (!renderedEditable) {
            resetAll.active = false;
            for (ConfigScreenList.Entry entry : translatedEntries) {
                if (entry instanceof ValueEntry) {
                    for (var widget : entry.getGuiListeners()) {
                        if (widget instanceof AbstractWidget control) {
                            control.active = false;
                        }
                        if (widget instanceof EditBox text) {
                            text.setEditable(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void tick() {
        // The armor hole check applies only on the polyhedral armor page, because only that page
        // hides a row based on it.
        if (renderedLanguage != Language.getInstance()
                || renderedEditable != editable()
                || isPolyhedralArmorPage() && renderedArmorHoleLimit != FireControlSettings.armorHoleLimitAvailable()) {
            rebuildWidgets();
        }
        super.tick();
        valueFields.forEach((entry, field) -> {
            String path = String.join(".", field.getPath());
            Object current = field.get();
            // A value with a pending edit, keyed by its dotted path in ConfigHelper.changes, is
            // left alone so the user's input is not overwritten.
            if (!ConfigHelper.changes.containsKey(path)
                    && !Objects.equals(observedValues.get(entry), current)) {
                observedValues.put(entry, current);
                entry.onValueChange();
            }
        });
        applyReadOnly();
    }

    /**
     * Pages are recognised by identity: the group must hold that exact ConfigValue object under
     * the key.
     */
    private boolean isPolyhedralArmorPage() {
        return configGroup.get("maxEditBlocks") == FireControlSettings.ARMOR_MAX_EDIT_BLOCKS;
    }

    private boolean isWeaponBlockDamagePage() {
        return configGroup.get("blockDamage") == FireControlSettings.WEAPON_BLOCK_DAMAGE;
    }

    private boolean isAirToAirHitEffectPage() {
        return configGroup.get("enabled") == FireControlSettings.AIR_TO_AIR_HIT_EFFECT;
    }

    /**
     * Checks run in order: a hub is never editable, client settings always are, and the special
     * server pages use their own permission checks before the general server check.
     */
    private boolean editable() {
        if (!categories.isEmpty()) {
            return false;
        }
        if (!serverSettings) {
            return true;
        }
        if (isWeaponBlockDamagePage()) {
            return FireControlSettings.canEditServer()
                    && FireControlSettings.weaponBlockDamageAvailable();
        }
        if (isAirToAirHitEffectPage()) {
            return FireControlSettings.canEditServer()
                    && FireControlSettings.airToAirHitEffectAvailable();
        }
        if (isPolyhedralArmorPage()) {
            return FireControlSettings.canEditPolyhedralArmor();
        }
        if (configGroup.get("type") == FireControlSettings.MISSILE_SMOKE_TYPE) {
            return FireControlSettings.canEditMissileSmokeType();
        }
        return FireControlSettings.canEditServer()
                && FireControlSettings.serverValuesSynced();
    }

    @Override
    protected void resetConfig(final UnmodifiableConfig group) {
        if (editable()) {
            super.resetConfig(group);
        }
    }

    /**
     * Server changes are collected in the order they were made, skipping paths the spec does not
     * know, then sent as one batch, and the pending edits are cleared.
     */
    @Override
    protected void saveChanges() {
        if (!editable()) {
            return;
        }
        if (!serverSettings) {
            super.saveChanges();
            return;
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String path : ConfigHelper.changes.keySet()) {
            ModConfigSpec.ConfigValue<?> value = spec.getValues().get(path);
            if (value != null) {
                values.put(path, ConfigHelper.getValue(path, value));
            }
        }
        FireControlSettings.saveServerChanges(values);
        clearChanges();
    }

    protected void renderWindow(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        MutableComponent heading = FireControlConfigMenu.text("mod_name")
                .append(" > ")
                .append(FireControlConfigMenu.text(category));
        // The page title is left out of the heading when it reads the same as the category, as on
        // a category's top page.
        if (!localizedTitle.getString().equals(FireControlConfigMenu.text(category).getString())) {
            heading.append(" > ").append(localizedTitle);
        }
        graphics.drawCenteredString(
                font,
                heading,
                width / 2,
                15,
                0xFFFFFF
        );
        // On a hub the locked notice depends only on server edit rights; on a value page it shows
        // whenever the page is not editable.
        if (serverSettings && (categories.isEmpty() ? !editable() : !FireControlSettings.canEditServer())) {
            graphics.drawCenteredString(
                    font,
                    FireControlConfigMenu.text("server_locked"),
                    width / 2,
                    27,
                    0xD8AA77
            );
        }
    }

    /**
     * init casts every Catnip ValueEntry to this interface to read its config value and replace
     * its label.
     */
    public interface ConfigValueRow {
        ModConfigSpec.ConfigValue<?> fireControl$configValue();
        void fireControl$setLabel(MutableComponent label);
    }

    /**
     * init casts every EnumEntry to this interface to translate its enum values.
     */
    public interface ConfigEnumRow {
        void fireControl$setTranslation(Function<Enum<?>, MutableComponent> translation);
    }

    /**
     * A category's key gives its translated name, and open receives the hub screen as the parent.
     */
    record Category(String key, Consumer<FireControlConfigScreen> open) {
        static Category spec(String key, ModConfigSpec spec) {
            return page(key, spec, spec.getValues());
        }

        /**
         * Opens the subgroup stored under the given key in the spec's values.
         */
        static Category group(String key, ModConfigSpec spec, String group) {
            return page(key, spec, spec.getValues().get(group));
        }

        /**
         * The page inherits serverSettings and category from the hub that opens it.
         */
        private static Category page(String key, ModConfigSpec spec, UnmodifiableConfig group) {
            return new Category(key, parent -> Minecraft.getInstance().setScreen(new FireControlConfigScreen(
                    parent,
                    FireControlConfigMenu.text(key),
                    spec,
                    group,
                    parent.serverSettings,
                    parent.category
            )));
        }
    }

    /// Submenu entry showing a translated name and opening its page through a custom action.
    private static final class TranslatedSubMenuEntry extends SubMenuEntry {
        private final Component name;

        TranslatedSubMenuEntry(
                final FireControlConfigScreen parent,
                final Component name,
                final ModConfigSpec spec,
                final UnmodifiableConfig group,
                final String path,
                final Runnable open
        ) {
            // Catnip gets the plain name; the path is then replaced with the given path and the
            // button callback with the custom open action.
            super(parent, name.getString(), spec, group);
            this.name = name;
            this.path = path;
            button.withCallback(() -> FireControlConfigMenu.interact(open));
        }

        public Component getNarration() {
            return name.copy();
        }
    }

    /// Rebuild confirmations when the selected language changes.
    private static final class LocalizedConfirmation extends ConfirmationScreen {
        /**
         * True selects save, don't save and cancel labels; false selects confirm and cancel.
         */
        private final boolean threeChoices;
        private Language renderedLanguage;

        LocalizedConfirmation(final boolean threeChoices) {
            this.threeChoices = threeChoices;
        }

        @Override
        protected void init() {
            super.init();
            renderedLanguage = Language.getInstance();
            // Labels are assigned to BoxWidget children in order; any extra widgets keep their
            // existing labels.
            String[] labels = threeChoices
                    ? new String[]{"save", "dont_save", "cancel"}
                    : new String[]{"confirm", "cancel"};
            int index = 0;
            for (var child : children()) {
                if (child instanceof BoxWidget widget && index < labels.length) {
                    MutableComponent text = FireControlConfigMenu.text(labels[index++]);
                    TextStencilElement stencilButtonLabel = new TextStencilElement(font, text).centered(true, true);
                    stencilButtonLabel.withElementRenderer(BoxWidget.gradientFactory.apply(widget));
                    widget.showingElement(stencilButtonLabel);
                    widget.setMessage(text);
                }
            }
        }

        @Override
        public void tick() {
            super.tick();
            // A language change rebuilds the prompt, which runs init again and retranslates the
            // buttons.
            if (renderedLanguage != Language.getInstance()) {
                rebuildWidgets();
            }
        }

        @Override
        public boolean mouseClicked(final double x, final double y, final int button) {
            boolean handled = super.mouseClicked(x, y, button);
            if (handled) {
                // Spins Catnip's cog whenever a click is handled.
                ConfigScreen.cogSpin.bump(3, 10);
            }
            return handled;
        }
    }
}
