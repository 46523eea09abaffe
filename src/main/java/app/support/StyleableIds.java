/*
 * Holds constant int arrays of attribute resource identifiers, each grouping one set of styleable
 * attributes under a public static final field. The class has no behaviour beyond these constants.
 */
package app.support;

public final class StyleableIds {
	
	
    /**
     * The position of each element matters to any code that indexes into these arrays, so entries
     * must keep their order.
     */
    public static final int[] appAttrs0000 = { 2130837504, 2130837505, 2130837506 };
    public static final int[] appAttrs001c = { 2130837532, 2130837533 };
    public static final int[] colorItemAttrs = { 16843173, 16843551, 2130837507 };
    public static final int[] appAttrs0010 = { 2130837520, 2130837534 };
    public static final int[] layoutGravityAttrs = { 16842931, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525, 2130837526 };
    public static final int[] appAttrs0006 = { 2130837510, 2130837511, 2130837512, 2130837513, 2130837514, 2130837515, 2130837516 };
    public static final int[] fontAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130837509, 2130837517, 2130837518, 2130837519, 2130837535 };
    public static final int[] gradientAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] gradientItemAttrs = { 16843173, 16844052 };
    public static final int[] iconMenuAttrs = { 2130837527, 2130837528, 2130837529, 2130837530 };
}
