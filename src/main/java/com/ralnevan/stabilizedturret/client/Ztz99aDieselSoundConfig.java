/*
 * Builds the client config spec for diesel engine audio (mix levels, smoothing rates, two load
 * curves, take toggles and per-sample dB trims) and exposes getters that the audio code reads.
 * Each getter returns a hardcoded value equal to the spec default while the spec is not loaded.
 * The getter parameters() keeps one cached Ztz99aDieselGain.Parameters and rebuilds it only when a
 * covered value differs, so repeated calls return the same object until a setting changes. SPEC
 * exists only after the static initializer has run, and the trim keys follow the order of
 * Ztz99aAudioCalibration.SAMPLES.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Live client audition controls; external playback/volume GUI settings remain the base layer. */
public final class Ztz99aDieselSoundConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.DoubleValue MASTER, LOOP, TRANSIENT, BLIP, START_STOP,
            BLIP_COOLDOWN, RPM_SECONDS, LOAD_SECONDS, GAIN_SECONDS,
            DB_SLEW, PEAK_CEILING, TRANSIENT_COOLDOWN;
    private static final ModConfigSpec.DoubleValue RPM_SEEK, PITCH_SECONDS;
    private static final ModConfigSpec.DoubleValue TRIGGER_SPEED;
    private static final ModConfigSpec.EnumValue<Ztz99aDieselTakes.Audition> AUDITION;
    private static final ModConfigSpec.BooleanValue REVV, RELEASE, BLIPS;
    private static final ModConfigSpec.IntValue MAX_SHOTS;

    /**
     * Each array holds five handles in the order startLoad, startDb, endLoad, endDb, curveShape,
     * which is the argument order curve(DoubleValue[]) passes to the Curve constructor.
     */
    private static final ModConfigSpec.DoubleValue[] IDLE, LOADED;
    /**
     * Insertion order follows SAMPLES, so trim entries are defined and later copied in that order.
     */
    private static final Map<String, ModConfigSpec.DoubleValue> TRIMS = new LinkedHashMap<>();

    /**
     * Last built parameter set; null until parameters() first runs with the spec loaded.
     */
    private static Ztz99aDieselGain.Parameters snapshot;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Every push is matched by a pop before the next section, so keys land under mix,
        // smoothing, loadAutomation, takes and trackTrimDb.
        b.comment("99A diesel audio only. Never changes Create RPM, SU capacity or M1A2 audio.").push("mix");
        MASTER = db(b,"masterDb",-12,"Total diesel gain before the GUI volume and distance attenuation.");
        LOOP = db(b,"loopsDb",0,"Additional gain for the four RPM loops.");
        TRANSIENT = db(b,"transientsDb",-14,"Additional gain for state-matched revv and release takes.");
        BLIP = db(b,"blipsDb",-13.75,"Additional gain for short blips.");
        START_STOP = db(b,"startStopDb",-4,"Additional gain for start and stop takes.");
        PEAK_CEILING = b.comment("Per-engine worst-case peak budget, including GUI volume, continuous loops and shots.")
                .defineInRange("peakCeiling",0.80,0.1,0.95); b.pop();

        b.push("smoothing");
        RPM_SECONDS = b.defineInRange("rpmSeconds",0.25,0.05,5.0);
        RPM_SEEK = b.comment("Maximum normalized audio RPM units/sec. Official rpm_result seek speed is 50.")
                .defineInRange("rpmSeekPerSecond",50.0,5.0,200.0);
        PITCH_SECONDS = b.comment("Log playback-rate smoothing, independent of actual Create RPM and SU.")
                .defineInRange("pitchSeconds",0.12,0.05,2.0);
        LOAD_SECONDS = b.defineInRange("suLoadSeconds",1.975,0.05,10.0);
        GAIN_SECONDS = b.defineInRange("gainSeconds",0.20,0.05,5.0);
        DB_SLEW = b.comment("Maximum dB change per second for each track, including config edits.")
                .defineInRange("maxDbPerSecond",24.0,1.0,120.0);
        b.pop();

        b.push("loadAutomation");
        b.comment("XML endpoints; defaults use native FMOD response tables. Custom shapes smoothly blend/warp those tables (approximate).");
        // Each curve() call opens its own subsection named by the key, holding the five endpoint
        // and shape entries.
        IDLE = curve(b,"layer00",Ztz99aDieselGain.OFFICIAL_IDLE); LOADED = curve(b,"layer06",Ztz99aDieselGain.OFFICIAL_LOADED); b.pop();

        b.push("takes");
        AUDITION = b.defineEnum("auditionMode",Ztz99aDieselTakes.Audition.FULL);
        REVV = b.define("enableRevv",true);
        RELEASE = b.define("enableRelease",true);
        BLIPS = b.define("enableBlips",true);
        TRIGGER_SPEED = b.comment("Normalized audio RPM/sec; slow ramps use only continuous loops.")
                .defineInRange("triggerRpmPerSecond",12.0,2.0,100.0);
        // The range caps concurrent one-shot takes at two.
        MAX_SHOTS = b.defineInRange("maxConcurrent",2,1,2);
        TRANSIENT_COOLDOWN = b.defineInRange("revvReleaseCooldownSeconds",5.5,1,60);
        BLIP_COOLDOWN = b.defineInRange("blipCooldownSeconds",12.0,2.0,120.0); b.pop();
        b.push("trackTrimDb");
        b.comment("Per-original-file dB offsets, added to measured RMS/peak calibration. Zero retains calibration.");
        // An empty comment makes db() skip b.comment, so individual trim entries get no comment of
        // their own.
        for (String sample : Ztz99aAudioCalibration.SAMPLES) TRIMS.put(sample, db(b,sample,0,"")); b.pop();
        SPEC = b.build();
    }

    /**
     * Every dB entry shares the range -80 to 24 dB.
     */
    private static ModConfigSpec.DoubleValue db(ModConfigSpec.Builder b,String key,double d,String comment) { if(!comment.isEmpty()) b.comment(comment); return b.defineInRange(key,d,-80,24); }
    private static ModConfigSpec.DoubleValue[] curve(ModConfigSpec.Builder b,String key,Ztz99aDieselGain.Curve c) {
        // The startLoad range of 0 to 0.49 and endLoad range of 0.5 to 1 keep the start point
        // below the end point for any accepted config.
        b.push(key); ModConfigSpec.DoubleValue[] v={b.defineInRange("startLoad",c.startLoad(),0,.49),db(b,"startDb",c.startDb(),""),b.defineInRange("endLoad",c.endLoad(),.5,1),db(b,"endDb",c.endDb(),""),b.defineInRange("curveShape",c.shape(),-.99,.99)}; b.pop(); return v;
    }
    private static float value(ModConfigSpec.DoubleValue v){return v.get().floatValue();}
    private static Ztz99aDieselGain.Curve curve(ModConfigSpec.DoubleValue[] v){return new Ztz99aDieselGain.Curve(value(v[0]),value(v[1]),value(v[2]),value(v[3]),value(v[4]));}

    public static Ztz99aDieselGain.Parameters parameters() {
        if(!SPEC.isLoaded()) return Ztz99aDieselGain.DEFAULTS;
        // Values are read fresh and compared with float equality, and curves with equals.
        // Transient, blip and start/stop gains are not in the snapshot; their getters read them
        // directly.
        boolean same=snapshot!=null && snapshot.masterDb()==value(MASTER) && snapshot.loopDb()==value(LOOP)
                && snapshot.rpmSeconds()==value(RPM_SECONDS) && snapshot.loadSeconds()==value(LOAD_SECONDS)
                && snapshot.gainSeconds()==value(GAIN_SECONDS) && snapshot.maxDbPerSecond()==value(DB_SLEW)
                && snapshot.rpmSeekPerSecond()==value(RPM_SEEK) && snapshot.pitchSeconds()==value(PITCH_SECONDS)
                && snapshot.idle().equals(curve(IDLE)) && snapshot.loaded().equals(curve(LOADED));
        // The stored Float is unboxed for the comparison, and the first differing trim forces a
        // rebuild.
        if(same) for(var e:TRIMS.entrySet())if(snapshot.trimsDb().get(e.getKey())!=value(e.getValue())){same=false;break;}
        if(!same){
            Map<String,Float> trims=new LinkedHashMap<>(); TRIMS.forEach((n,v)->trims.put(n,value(v)));
            snapshot=new Ztz99aDieselGain.Parameters(value(MASTER),value(LOOP),value(RPM_SECONDS),value(LOAD_SECONDS),
                    value(GAIN_SECONDS),value(DB_SLEW),curve(IDLE),curve(LOADED),Map.copyOf(trims),value(RPM_SEEK),value(PITCH_SECONDS));
        }
        return snapshot;
    }
    public static float categoryDb(String sample){
        // Names starting with engine_blips use the blip gain, engine_start and engine_stop use the
        // start/stop gain, and any other name uses the transient gain. For example, engine_stop
        // yields -4 dB while the spec is unloaded.
        if(!SPEC.isLoaded())return sample.startsWith("engine_blips")?-13.75F:(sample.equals("engine_start")||sample.equals("engine_stop")?-4F:-14F);
        return value(sample.startsWith("engine_blips")?BLIP:(sample.equals("engine_start")||sample.equals("engine_stop")?START_STOP:TRANSIENT));
    }
    public static float peakCeiling(){return SPEC.isLoaded()?value(PEAK_CEILING):0.8F;}
    public static float transientCooldown(){return SPEC.isLoaded()?value(TRANSIENT_COOLDOWN):5.5F;}
    public static float blipCooldown(){return SPEC.isLoaded()?value(BLIP_COOLDOWN):12F;}
    /**
     * Each fallback matches the default set in the static initializer.
     */
    public static int maxShots(){return SPEC.isLoaded()?MAX_SHOTS.get():2;}
    public static boolean takeEnabled(String f){
        Ztz99aDieselTakes.Audition a=SPEC.isLoaded()?AUDITION.get():Ztz99aDieselTakes.Audition.FULL;
        // Any name other than revv or release is governed by the blips toggle. When the spec is
        // unloaded, all toggles count as on and the mode is FULL, and Ztz99aDieselTakes.allowed
        // still has the final say.
        boolean on=!SPEC.isLoaded()||(f.equals("revv")?REVV.get():f.equals("release")?RELEASE.get():BLIPS.get());
        return on&&Ztz99aDieselTakes.allowed(a,f);
    }
    public static float triggerSpeed(){return SPEC.isLoaded()?value(TRIGGER_SPEED):12F;}
    private Ztz99aDieselSoundConfig(){}
}
