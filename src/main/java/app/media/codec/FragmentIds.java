/*
 * Groups named int constants into one holder class with no state or behavior. The values climb by
 * one in declaration order, up to zebra_fragment at the end, so each name maps to a distinct
 * number.
 */
package app.media.codec;

/**
 * Declared final, so no subclass can extend the set; callers read the constants statically.
 */
public final class FragmentIds {
    /**
     * As static final primitives set to literals, these are compile-time constants that Java
     * inlines into each class reading them, so changing a value means recompiling those callers
     * too.
     */
    public static final int analog_tv_fragment = 2131755008;

    public static final int android_view_fragment = 2131755009;

    public static final int basic_deformation_fragment = 2131755010;

    public static final int beauty_fragment = 2131755011;

    public static final int black_fragment = 2131755012;

    public static final int blur_fragment = 2131755013;

    public static final int brightness_fragment = 2131755014;

    public static final int camera_fragment = 2131755015;

    public static final int cartoon_fragment = 2131755016;

    public static final int circle_fragment = 2131755017;

    public static final int color_fragment = 2131755018;

    public static final int contrast_fragment = 2131755019;

    public static final int duotone_fragment = 2131755020;

    public static final int earlybird_fragment = 2131755021;

    public static final int edge_detection_fragment = 2131755022;

    public static final int exposure_fragment = 2131755023;

    public static final int fire_fragment = 2131755024;

    /**
     * fxaa and fxaa_pc drop the _fragment suffix but still take the next numbers in the sequence.
     */
    public static final int fxaa = 2131755025;

    public static final int fxaa_pc = 2131755026;

    public static final int gamma_fragment = 2131755027;

    public static final int glitch_fragment = 2131755028;

    public static final int grey_scale_fragment = 2131755029;

    public static final int halftone_lines_fragment = 2131755030;

    public static final int image70s_fragment = 2131755031;

    public static final int lamoish_fragment = 2131755032;

    public static final int money_fragment = 2131755033;

    public static final int negative_fragment = 2131755034;

    public static final int object_fragment = 2131755035;

    /**
     * object_vertex here and simple_vertex below end in _vertex, yet they sit inside the same run
     * of values as their neighbors.
     */
    public static final int object_vertex = 2131755036;

    public static final int pixelated_fragment = 2131755037;

    public static final int polygonization_fragment = 2131755038;

    public static final int rainbow_fragment = 2131755039;

    public static final int rgb_saturation_fragment = 2131755040;

    public static final int ripple_fragment = 2131755041;

    public static final int saturation_fragment = 2131755042;

    public static final int sepia_fragment = 2131755043;

    public static final int sharpness_fragment = 2131755044;

    public static final int simple_fragment = 2131755045;

    public static final int simple_vertex = 2131755046;

    public static final int snow_fragment = 2131755047;

    public static final int surface_fragment = 2131755048;

    public static final int swirl_fragment = 2131755049;

    public static final int temperature_fragment = 2131755050;

    public static final int zebra_fragment = 2131755051;
}
