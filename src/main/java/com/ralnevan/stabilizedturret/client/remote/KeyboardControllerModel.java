/*
 * Loads an animated, hierarchical keyboard model from JSON and draws it with a pose stack. The
 * JSON holds two variants, folded and active. Each is a tree of nodes with a pivot, a base
 * rotation, model parts and keyframed position, rotation and scale tracks. The bundled data is
 * read at model registration, and each resource reload replaces it with the resource-pack copy,
 * falling back to the bundled file on any read or parse error. Rendering uses the folded variant
 * until the keyboard splits and the active one after. It walks the node tree, sampling every track
 * at the timeline position.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class KeyboardControllerModel {
    private static final ResourceLocation DATA =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "keyboard/controller.json");
    /**
     * Null until the first load; the render entry points draw nothing while either field is null.
     */
    private static volatile Variant active;
    private static volatile Variant folded;

    /**
     * Part whose input names the key that sinks it by depth sixteenths of a block when pressed;
     * glow parts render at full brightness.
     */
    record Part(ModelResourceLocation model, String input, double depth, boolean glow) {}
    /**
     * Keyframe whose left/right time and value arrays are per-axis handle offsets relative to this
     * frame; they are read only for bezier segments.
     */
    record Frame(double time, double[] value, String interpolation,
                 double[] leftTime, double[] leftValue, double[] rightTime, double[] rightValue) {}
    record Node(double[] pivot, double[] rotation, List<Part> parts, List<Node> children,
                Map<String, List<Frame>> tracks) {}
    /**
     * length is in seconds; the folded variant's length sets the fold animation duration.
     */
    record Variant(List<Node> nodes, double length) {}

    public static void register(ModelEvent.RegisterAdditional event) {
        JsonObject root = bundled();
        // Register every colour variant of each model.
        for (String state : List.of("active", "folded"))
            for (JsonElement modelName : root.getAsJsonObject(state).getAsJsonArray("models"))
                for (String settingsColor : ControllerSettings.COLORS)
                    event.register(colored(
                            ModelResourceLocation.standalone(id(modelName.getAsString())), settingsColor));
        // Bundled data is loaded only if nothing is loaded yet, so data from a reload that already
        // ran is not overwritten.
        if (active == null || folded == null) load(root);
    }

    public static void reloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) KeyboardControllerModel::reload);
    }

    /**
     * RuntimeException is caught as well, so malformed JSON such as wrong types or missing fields
     * also falls back to the bundled file.
     */
    private static void reload(ResourceManager manager) {
        try (var reader = manager.openAsReader(DATA)) {
            load(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException error) {
            StabilizedTurret.LOGGER.warn("Cannot load keyboard resource override; using the bundled keyboard", error);
            load(bundled());
        }
    }

    /**
     * Reads the copy packed on the classpath; failure becomes an IllegalStateException because
     * there is no further fallback.
     */
    private static JsonObject bundled() {
        try (var input = KeyboardControllerModel.class.getResourceAsStream(
                "/assets/create_fire_control/keyboard/controller.json")) {
            if (input == null) throw new IOException("Bundled keyboard data missing");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new IllegalStateException("Missing bundled keyboard model", error);
        }
    }

    /**
     * Both variants are parsed before either field is assigned, so a parse failure leaves the
     * previously loaded pair in place.
     */
    private static void load(JsonObject root) {
        Variant nextActive = variant(root.getAsJsonObject("active"));
        Variant nextFolded = variant(root.getAsJsonObject("folded"));
        active = nextActive;
        folded = nextFolded;
    }

    private static Variant variant(JsonObject json) {
        return new Variant(nodes(json.getAsJsonArray("nodes")), json.get("length").getAsDouble());
    }

    /**
     * Recursive: each children array is parsed the same way. Every field is required, and a
     * missing key throws, which reload turns into the bundled fallback. All returned lists and
     * maps are immutable copies.
     */
    private static List<Node> nodes(JsonArray json) {
        List<Node> result = new ArrayList<>();
        for (JsonElement element : json) {
            JsonObject object = element.getAsJsonObject();
            List<Part> parts = new ArrayList<>();
            for (JsonElement p : object.getAsJsonArray("parts")) {
                JsonObject part = p.getAsJsonObject();
                parts.add(new Part(ModelResourceLocation.standalone(id(part.get("model").getAsString())),
                        part.get("input").getAsString(), part.get("depth").getAsDouble(), part.get("glow").getAsBoolean()));
            }
            Map<String, List<Frame>> tracks = new HashMap<>();
            for (var track : object.getAsJsonObject("tracks").entrySet()) {
                List<Frame> frames = new ArrayList<>();
                for (JsonElement f : track.getValue().getAsJsonArray()) {
                    JsonObject frame = f.getAsJsonObject();
                    frames.add(new Frame(frame.get("time").getAsDouble(), vector(frame, "value"),
                            frame.get("interpolation").getAsString(), vector(frame, "left_time"), vector(frame, "left_value"),
                            vector(frame, "right_time"), vector(frame, "right_value")));
                }
                tracks.put(track.getKey(), List.copyOf(frames));
            }
            result.add(new Node(vector(object, "pivot"), vector(object, "rotation"), List.copyOf(parts),
                    nodes(object.getAsJsonArray("children")), Map.copyOf(tracks)));
        }
        return List.copyOf(result);
    }

    /**
     * Reads exactly the first three entries; extra entries are ignored, and fewer entries throw.
     */
    private static double[] vector(JsonObject object, String name) {
        JsonArray array = object.getAsJsonArray(name);
        return new double[] {array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble()};
    }

    /**
     * Returns 1.5 seconds until data has been loaded.
     */
    public static double animationLength() {
        return folded == null ? 1.5D : folded.length();
    }

    /** Plays the unfold animation over the elapsed seconds and splits the keyboard once it has finished. */
    public static void render(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                              boolean active, double elapsedSeconds, Set<String> pressed) {
        if (KeyboardControllerModel.active == null || folded == null) return;
        // With length 1.5, an active controller shows timeline 1.5 at 0 s, 0.5 at 1 s, and 0 from
        // 1.5 s onward, when split becomes true; an inactive one stays at 1.5.
        boolean split = active && elapsedSeconds >= folded.length();
        double timeline = active ? Math.max(0.0D, folded.length() - elapsedSeconds) : folded.length();
        renderAt(pose, buffer, light, overlay, timeline, split, pressed);
    }

    /** Renders the keyboard at a fixed timeline position in the default colour. */
    public static void renderAt(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                                double timeline, boolean split, Set<String> pressed) {
        renderAt(pose, buffer, light, overlay, timeline, split, pressed, "default");
    }

    public static void renderAt(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                                double timeline, boolean split, Set<String> pressed, String color) {
        if (active == null || folded == null) return;
        Variant model = split ? active : folded;
        pose.pushPose();
        // Lifts the whole model half a block.
        pose.translate(0, 0.5D, 0);
        for (Node node : model.nodes()) renderNode(node, pose, buffer, light, overlay, timeline,
                split ? pressed : Set.of(), color);
        pose.popPose();
    }

    private static void renderNode(Node node, PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                                   double timeline, Set<String> pressed, String color) {
        pose.pushPose();
        // A missing track defaults to zero offset, zero rotation or unit scale.
        double[] position = sample(node.tracks().get("position"), timeline, 0);
        double[] rotation = sample(node.tracks().get("rotation"), timeline, 0);
        double[] scale = sample(node.tracks().get("scale"), timeline, 1);
        // Units are sixteenths of a block. The order is animated translation, then rotation (Z, Y,
        // X, each base plus animated) and scale about the pivot.
        pose.translate(position[0] / 16, position[1] / 16, position[2] / 16);
        double[] pivot = node.pivot();
        pose.translate(pivot[0] / 16, pivot[1] / 16, pivot[2] / 16);
        pose.mulPose(Axis.ZP.rotationDegrees((float)(node.rotation()[2] + rotation[2])));
        pose.mulPose(Axis.YP.rotationDegrees((float)(node.rotation()[1] + rotation[1])));
        pose.mulPose(Axis.XP.rotationDegrees((float)(node.rotation()[0] + rotation[0])));
        pose.scale((float)scale[0], (float)scale[1], (float)scale[2]);
        pose.translate(-pivot[0] / 16, -pivot[1] / 16, -pivot[2] / 16);
        Minecraft minecraft = Minecraft.getInstance();
        for (Part part : node.parts()) {
            pose.pushPose();
            // The per-part push/pop keeps this press offset from carrying over to the next part.
            if (pressed.contains(part.input())) pose.translate(0, -part.depth() / 16, 0);
            BakedModel baked = minecraft.getModelManager().getModel(colored(part.model(), color));
            // 0x00F000F0 packs full block and sky light, so glowing parts ignore the passed light.
            minecraft.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                    buffer.getBuffer(RenderType.cutout()), null, baked, 1, 1, 1,
                    part.glow() ? 0x00F000F0 : light, overlay);
            pose.popPose();
        }
        for (Node child : node.children()) renderNode(child, pose, buffer, light, overlay, timeline, pressed, color);
        pose.popPose();
    }

    /**
     * Frames must be sorted by time. Outside the key range the result is a clone of the first or
     * last value, so stored frames can't be changed. Within a segment, the left frame's step
     * setting holds its value; otherwise bezier on either end uses a cubic curve, and anything
     * else interpolates linearly.
     */
    static double[] sample(List<Frame> frames, double timeline, double fallback) {
        if (frames == null || frames.isEmpty()) return new double[] {fallback, fallback, fallback};
        Frame first = frames.getFirst();
        Frame last = frames.getLast();
        if (timeline <= first.time()) return first.value().clone();
        if (timeline >= last.time()) return last.value().clone();
        Frame left = first;
        Frame right = last;
        // Finds the first frame later than timeline; the range checks above guarantee one exists
        // after index 0.
        for (int i = 1; i < frames.size(); i++) {
            if (timeline < frames.get(i).time()) { left = frames.get(i - 1); right = frames.get(i); break; }
        }
        double[] result = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (left.interpolation().equals("step")) result[axis] = left.value()[axis];
            else if (left.interpolation().equals("bezier") || right.interpolation().equals("bezier")) {
                // Keeps the outgoing handle's time from passing the right frame and the incoming
                // handle's time from preceding the left frame.
                double p1 = Math.min(right.time(), left.time() + left.rightTime()[axis]);
                double p2 = Math.max(left.time(), right.time() + right.leftTime()[axis]);
                double lo = 0, hi = 1;
                // Twenty-four bisection steps over [0,1] find the curve parameter whose time
                // matches timeline to within 2^-24. The value curve is then evaluated at that
                // parameter.
                for (int iteration = 0; iteration < 24; iteration++) {
                    double u = (lo + hi) / 2;
                    if (bezier(left.time(), p1, p2, right.time(), u) < timeline) lo = u; else hi = u;
                }
                result[axis] = bezier(left.value()[axis], left.value()[axis] + left.rightValue()[axis],
                        right.value()[axis] + right.leftValue()[axis], right.value()[axis], (lo + hi) / 2);
            } else {
                // Example: frames at time 1.0 (value 0) and 2.0 (value 8), timeline 1.25, gives
                // amount 0.25 and value 2.
                double amount = (timeline - left.time()) / (right.time() - left.time());
                result[axis] = left.value()[axis] + amount * (right.value()[axis] - left.value()[axis]);
            }
        }
        return result;
    }

    /**
     * Cubic Bezier in Bernstein form; t = 0 yields a and t = 1 yields d.
     */
    private static double bezier(double a, double b, double c, double d, double t) {
        double u = 1 - t;
        return u * u * u * a + 3 * u * u * t * b + 3 * u * t * t * c + t * t * t * d;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", path);
    }

    /**
     * "default" keeps the base model; any other colour c turns path p into p_c, matching the
     * variants registered in register.
     */
    static ModelResourceLocation colored(ModelResourceLocation model, String color) {
        return color.equals("default") ? model : ModelResourceLocation.standalone(
                model.id().withPath(model.id().getPath() + "_" + color));
    }

    private KeyboardControllerModel() {}
}
