/*
 * Top-level config hub built on Catnip's BaseConfigScreen. The constructor registers three specs.
 * On each init the screen finds the base screen's existing BoxWidgets by exact position and
 * rewires them: client, common and server buttons, a title, a back button and an "other mods"
 * button. Client and server open FireControlConfigScreen category lists, while common opens its
 * spec directly; every route clears ConfigHelper.changes first. tick rebuilds the layout when the
 * game language changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.AircraftHitEffectConfig;
import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.List;

import net.createmod.catnip.config.ui.BaseConfigScreen;
import net.createmod.catnip.config.ui.ConfigHelper;
import net.createmod.catnip.config.ui.ConfigModListScreen;
import net.createmod.catnip.config.ui.ConfigScreen;
import net.createmod.catnip.gui.UIRenderHelper;
import net.createmod.catnip.gui.element.DelegatedStencilElement;
import net.createmod.catnip.gui.element.TextStencilElement;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class FireControlConfigMenu extends BaseConfigScreen {
    /**
     * Holds the Language instance seen at the last init. tick compares it by identity to detect a
     * language switch.
     */
    private Language renderedLanguage;

    public FireControlConfigMenu(Screen parent) {
        super(parent, "create_fire_control");
        withSpecs(ClientScopeConfig.SPEC, FireControlSettings.COMMON_SPEC, FireControlSettings.SERVER_SPEC);
        // ConfigScreen.modID is static, so any other screen can change it. It is set again in init
        // and openSpec so it names this mod whenever these screens are built.
        ConfigScreen.modID = "create_fire_control";
    }

    public static void register(ModContainer container) {
        // Registered as the mod's NeoForge config screen factory, so the mod list's config button
        // opens this menu.
        IConfigScreenFactory factory = (mod, parent) -> new FireControlConfigMenu(parent);
        container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }

    @Override
    protected void init() {
        super.init();
        renderedLanguage = Language.getInstance();
        ConfigScreen.modID = "create_fire_control";
        // The buttons sit at top, top+30 and top+60, and other_mods at top+120. For example, a
        // height of 240 gives 75, 105, 135 and 195.
        int top = height / 2 - 45;
        button("client", top, this::openClientCategories);
        button("common", top + 30,
            () -> openSpec("common", FireControlSettings.COMMON_SPEC, false));
        button("server", top + 60, this::openServerCategories);

        // The title widget is looked up at the base screen's coordinates rather than created.
        BoxWidget title = widgetAt(-5, height / 2 - 110);
        DelegatedStencilElement name = new TextStencilElement(font, text("mod_name")).centered(true, true)
            .withElementRenderer((graphics, w, h, alpha) -> {
                UIRenderHelper.angledGradient(graphics, 0, 0, h / 2, h, w / 2, COLOR_TITLE_A, COLOR_TITLE_B);
                UIRenderHelper.angledGradient(graphics, 0, w / 2, h / 2, h, w / 2, COLOR_TITLE_B, COLOR_TITLE_C);
            });
        title.showingElement(name.at(0, 7));

        BoxWidget back = widgetAt(width / 2 - 134, height / 2);
        back.setMessage(text("back"));
        back.getToolTip().clear();
        back.getToolTip().add(text("back"));
        // The back button closes through onClose, which returns to the parent screen.
        back.withCallback(() -> interact(this::onClose));
        button("other_mods", top + 120,
            () -> Minecraft.getInstance().setScreen(new ConfigModListScreen(this)));
    }

    private void openClientCategories() {
        ConfigHelper.changes.clear();
        // The engine_audio entry opens a nested category screen holding the two engine sound
        // specs. The other three entries open whole specs.
        Minecraft.getInstance().setScreen(new FireControlConfigScreen(this, "client", "root", List.of(
            FireControlConfigScreen.Category.spec("scope", ClientScopeConfig.SPEC),
        new FireControlConfigScreen.Category("engine_audio", parent -> Minecraft.getInstance().setScreen(
            new FireControlConfigScreen(parent, "client", "engine_audio", List.of(
                FireControlConfigScreen.Category.spec("tiger_audio", TigerISoundConfig.SPEC),
                FireControlConfigScreen.Category.spec("ztz_audio", Ztz99aDieselSoundConfig.SPEC))))),
            FireControlConfigScreen.Category.spec("visuals", ClientVisualConfig.SPEC),
            FireControlConfigScreen.Category.spec("effects", AircraftHitEffectConfig.SPEC))));
    }

    private void openServerCategories() {
        ConfigHelper.changes.clear();
        ModConfigSpec spec = FireControlSettings.SERVER_SPEC;
        // missiles_radar shows the whole server spec. The other entries show only the named group
        // within that same spec.
        Minecraft.getInstance().setScreen(new FireControlConfigScreen(this, "server", "root", List.of(
            FireControlConfigScreen.Category.spec("missiles_radar", spec),
            FireControlConfigScreen.Category.group("armor", spec, "armor"),
            FireControlConfigScreen.Category.group("polyhedral_armor", spec, "polyhedralArmor"),
            FireControlConfigScreen.Category.group("weapon_block_damage", spec, "weapons"))));
    }

    void openSpec(String key, ModConfigSpec spec, boolean server) {
        ConfigHelper.changes.clear();
        ConfigScreen.modID = "create_fire_control";
        // The last argument is the scope name: "server" when server is true, "common" when the key
        // is "common", otherwise "client". For example, the common button passes ("common",
        // COMMON_SPEC, false) and gets "common".
        Minecraft.getInstance().setScreen(new FireControlConfigScreen(this, text(key), spec,
            spec.getValues(), server, server ? "server" : key.equals("common") ? "common" : "client"));
    }

    /**
     * Repurposes an existing widget at that position: it clears the tooltip, sets the gradient
     * label and message, and runs the action through interact.
     */
    private void button(String key, int y, Runnable action) {
        BoxWidget widget = widgetAt(width / 2 - 100, y);
        widget.active = true;
        widget.visible = true;
        widget.getToolTip().clear();
        MutableComponent message = text(key);
        TextStencilElement label = new TextStencilElement(font, message).centered(true, true);
        label.withElementRenderer(BoxWidget.gradientFactory.apply(widget));
        widget.showingElement(label);
        widget.setMessage(message);
        widget.withCallback(() -> interact(action));
    }

    /**
     * Needs an exact position match with a widget the base screen already built. orElseThrow fails
     * init if no BoxWidget sits at (x, y).
     */
    private BoxWidget widgetAt(int x, int y) {
        return children().stream().filter(BoxWidget.class::isInstance).map(BoxWidget.class::cast)
            .filter(widget -> widget.getX() == x && widget.getY() == y).findFirst().orElseThrow();
    }

    static void interact(Runnable action) {
        // Spins the shared cog animation before the action, so every button click gives the same
        // feedback.
        ConfigScreen.cogSpin.bump(3, 10.0);
        action.run();
    }

    static MutableComponent text(String key) {
        // For example, text("back") resolves the key "screen.create_fire_control.config.back".
        return Component.translatable("screen.create_fire_control.config." + key);
    }

    @Override
    public void tick() {
        super.tick();
        if (renderedLanguage != Language.getInstance()) {
            // rebuildWidgets runs init again, which stores the new Language, so the rebuild
            // happens once per change.
            rebuildWidgets();
        }
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn at height/2-105, just below the title widget at height/2-110.
        graphics.drawCenteredString(font, Component.literal("Access Configs for Mod:"),
            width / 2, height / 2 - 105, UIRenderHelper.COLOR_TEXT_STRONG_ACCENT.getFirst().getRGB());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
