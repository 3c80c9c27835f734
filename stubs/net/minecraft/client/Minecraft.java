// Stand-in for net.minecraft.client.Minecraft (host/library code not served by any registry): only the members this mod calls; its resource manager serves the assets on the class path.
package net.minecraft.client;

import java.io.File;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client singleton. Holds the parts the mod reads (options, font, renderers, managers, a
 * 1920x1080 window at GUI scale 3) and the state it sets: level, player, camera entity, hit result
 * and the open screen. level and player stay null until something sets them. setScreen removes the
 * old screen and initialises the new one at the window's GUI size.
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory = new File(".");
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public Screen screen;
    public HitResult hitResult;
    public Entity cameraEntity;
    public Entity crosshairPickEntity;
    private final Window window = new Window(1920, 1080, 3.0D);
    private final RenderTarget mainRenderTarget = new TextureTarget(1920, 1080, true, ON_OSX);
    private final DeltaTracker timer = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1.0F;
        }
    };
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final TextureManager textureManager = new TextureManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final ProfilerFiller profiler = new ProfilerFiller() {
    };
    /** The client's packs: the assets of the game and of each loaded mod, found on the class path. */
    private final ResourceManager resourceManager = location -> Optional.ofNullable(
            Minecraft.class.getClassLoader().getResource("assets/" + location.getNamespace() + "/" + location.getPath()))
            .map(url -> new Resource(location.getNamespace(), url::openStream));

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    /** The launcher's client is the focused game window (GLFW, never initialised, reads every key as released). */
    public boolean isWindowActive() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public int getFps() {
        return 0;
    }

    public InputType getLastInputType() {
        return InputType.NONE;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ProfilerFiller getProfiler() {
        return profiler;
    }

    /** Each tick the attack key is not held, any block being broken stops breaking. */
    private void continueAttack(boolean destroyingBlock) {
        if (!destroyingBlock) gameMode.stopDestroyBlock();
    }

    /** The game's part of a client tick: the open screen ticks, or with none open the key presses are acted on. */
    public void tick() {
        if (screen != null) screen.tick(); else handleKeybinds();
    }

    /** Acts on the key presses of the tick: each click of the use key uses the hands; the stand-in binds none of the game's other actions. */
    private void handleKeybinds() {
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /**
     * For each hand in turn NeoForge's click event is posted (a listener cancelling it ends the click), then the hand is
     * used on the block under the crosshair; a use that acts ends the click.
     */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, hand)).isCanceled()) return;
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit).consumesAction()) return;
        }
    }
}
