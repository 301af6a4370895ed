/*
 * Resolves chart colour elements into ARGB ints or "#AARRGGBB" strings, using a theme map seeded
 * with default colours and overlaid by the workbook's own, plus a fixed map from bg1/tx1/bg2/tx2
 * to theme names. resolveFill and resolveLine pick the colour out of a fill or outline,
 * resolveArgb walks down to the colour element, baseColor gives its raw colour and applyTransforms
 * applies its modifiers. getAutoColor derives series colours from the six accents through the same
 * luminance change.
 */
package com.quaviza.chart;

import com.quaviza.drawing.FillStyle;
import com.quaviza.ooxml.ElementNode;

import java.util.HashMap;
import java.util.Locale;

/**
 * What a chart part needs from its workbook to resolve colours: the theme (scheme colour name to
 * ARGB) and the colour map from bg1/tx1/bg2/tx2 to theme names.
 */
public class ChartContext {
    /** Office theme colours, used where the workbook theme lacks a name. */
    private static final String[][] DEFAULT_THEME = {
            {"dk1", "FF000000"}, {"lt1", "FFFFFFFF"}, {"dk2", "FF44546A"}, {"lt2", "FFE7E6E6"},
            {"accent1", "FF4472C4"}, {"accent2", "FFED7D31"}, {"accent3", "FFA5A5A5"},
            {"accent4", "FFFFC000"}, {"accent5", "FF5B9BD5"}, {"accent6", "FF70AD47"},
            {"hlink", "FF0563C1"}, {"folHlink", "FF954F72"}};

    /**
     * Holds Integer ARGB values keyed by theme colour name.
     */
    private final HashMap theme;
    private final HashMap colorMap = new HashMap();

    public ChartContext(HashMap theme) {
        this.theme = new HashMap();
        for (String[] entry : DEFAULT_THEME) {
            // Parsed as a long first because values such as FF000000 exceed the int range; the
            // cast keeps the same 32 bits as ARGB.
            this.theme.put(entry[0], (int) Long.parseLong(entry[1], 16));
        }
        if (theme != null) {
            // Workbook entries replace the defaults of the same name; names it lacks keep the
            // default.
            this.theme.putAll(theme);
        }
        colorMap.put("bg1", "lt1");
        colorMap.put("tx1", "dk1");
        colorMap.put("bg2", "lt2");
        colorMap.put("tx2", "dk2");
    }

    public HashMap getTheme() {
        return theme;
    }

    public HashMap getColorMap() {
        return colorMap;
    }

    /**
     * Automatic colour of the series or point with the given index: the six accents in turn, darker
     * on the second round and lighter on the third.
     */
    public int getAutoColor(int index) {
        // Index 7 picks accent2 (7 % 6 + 1) in round 1 (7 / 6 % 3), made darker with lumMod 0.6;
        // index 13 picks accent2 in round 2, lumMod 0.6 with lumOff 0.4; index 18 starts over at
        // accent1 unchanged. A negative index counts as 0.
        Object accent = theme.get("accent" + (Math.max(index, 0) % 6 + 1));
        // The fixed fallback applies only when the theme maps the accent name to something other
        // than an Integer.
        int color = accent instanceof Integer ? (Integer) accent : 0xFF4472C4;
        int round = Math.max(index, 0) / 6 % 3;
        return round == 0 ? color : changeLuminance(color, 0.6f, round == 1 ? 0f : 0.4f);
    }

    /**
     * The ARGB colour of a fill element (solidFill, the first stop of a gradFill, the foreground of
     * a pattFill) or of a colour element itself, with its lumMod, lumOff, tint, shade and alpha
     * applied, as "#AARRGGBB"; null when nothing resolves. "phClr" takes the placeholder.
     */
    public String resolveColor(ElementNode node, HashMap theme, String placeholder, HashMap colorMap) {
        Integer color = resolveArgb(node, theme, placeholder, colorMap);
        // The int prints as eight hex digits, so 0xFF4472C4 gives "#FF4472C4".
        return color != null ? String.format(Locale.US, "#%08X", color) : null;
    }

    /**
     * A fill element as a FillStyle: transparent for noFill, null when automatic or unresolved.
     */
    public FillStyle resolveFill(ElementNode fill, HashMap theme, String placeholder, HashMap colorMap) {
        if (fill == null) {
            return null;
        }
        // noFill becomes 0, fully transparent, so a hidden fill is told apart from an unresolved
        // one, which returns null.
        Integer color = "noFill".equals(fill.name) ? Integer.valueOf(0) : resolveArgb(fill, theme, placeholder, colorMap);
        if (color == null) {
            return null;
        }
        return new FillStyle(color);
    }

    /**
     * The colour of an outline (ln) element, as resolveFill gives it for the line's fill.
     */
    public FillStyle resolveLine(ElementNode line, HashMap theme, String placeholder, HashMap colorMap) {
        if (line == null) {
            return null;
        }
        // Only noFill, solidFill and gradFill are looked for, in that order; an outline with none
        // of them gives null.
        ElementNode fill = line.getChild("noFill");
        if (fill == null) {
            fill = line.getChild("solidFill");
        }
        if (fill == null) {
            fill = line.getChild("gradFill");
        }
        return resolveFill(fill, theme, placeholder, colorMap);
    }

    private Integer resolveArgb(ElementNode node, HashMap theme, String placeholder, HashMap colorMap) {
        if (node == null) {
            return null;
        }
        if ("gradFill".equals(node.name)) {
            ElementNode stops = node.getChild("gsLst");
            // Only the first gs stop counts; it is not a colour element itself, so the child scan
            // below finds the colour inside it.
            return resolveArgb(stops != null ? stops.getChild("gs") : null, theme, placeholder, colorMap);
        }
        if ("pattFill".equals(node.name)) {
            return resolveArgb(node.getChild("fgClr"), theme, placeholder, colorMap);
        }
        ElementNode colorNode = node;
        // A fill element such as solidFill holds its colour as a child; the first child that is a
        // colour element is used and any later ones are ignored.
        if (!isColorNode(node)) {
            colorNode = null;
            if (node.children != null) {
                for (Object child : node.children) {
                    if (isColorNode((ElementNode) child)) {
                        colorNode = (ElementNode) child;
                        break;
                    }
                }
            }
            if (colorNode == null) {
                return null;
            }
        }
        // Null maps passed in fall back to this context's own theme and colour map.
        Integer base = baseColor(colorNode, theme != null ? theme : this.theme, placeholder, colorMap != null ? colorMap : this.colorMap);
        return base != null ? applyTransforms(base, colorNode) : null;
    }

    private static boolean isColorNode(ElementNode node) {
        String name = node.name;
        return "srgbClr".equals(name) || "schemeClr".equals(name) || "sysClr".equals(name) || "prstClr".equals(name) || "scrgbClr".equals(name) || "hslClr".equals(name);
    }

    private Integer baseColor(ElementNode node, HashMap theme, String placeholder, HashMap colorMap) {
        String val = node.getAttribute("val");
        try {
            switch (node.name) {
                case "srgbClr":
                    // The six hex digits get full opacity ORed on, so "4472C4" becomes 0xFF4472C4.
                    return val != null ? 0xFF000000 | Integer.parseInt(val, 16) : null;
                case "sysClr":
                    String last = node.getAttribute("lastClr");
                    if (last != null) {
                        // The lastClr cached in the file wins; without it only "window" gives
                        // white and every other system colour black.
                        return 0xFF000000 | Integer.parseInt(last, 16);
                    }
                    return "window".equals(val) ? 0xFFFFFFFF : 0xFF000000;
                case "schemeClr":
                    if ("phClr".equals(val)) {
                        // The placeholder must be a string Color.parseColor accepts; a null
                        // placeholder gives no colour.
                        return placeholder != null ? android.graphics.Color.parseColor(placeholder) : null;
                    }
                    // bg1, tx1, bg2 and tx2 go through the colour map first, so bg1 looks up lt1;
                    // other names are looked up directly.
                    Object mapped = colorMap.get(val);
                    Object color = theme.get(mapped != null ? mapped : val);
                    if (color == null) {
                        // A name missing from the passed theme is retried in this context's theme,
                        // which includes the defaults.
                        color = this.theme.get(mapped != null ? mapped : val);
                    }
                    return color instanceof Integer ? (Integer) color : null;
                case "prstClr":
                    return android.graphics.Color.parseColor(val);
                default:
                    // scrgbClr and hslClr are accepted as colour elements but give no colour here,
                    // so resolving them yields null.
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int applyTransforms(int color, ElementNode node) {
        if (node.children == null) {
            return color;
        }
        float lumMod = 1f;
        float lumOff = 0f;
        for (Object child : node.children) {
            ElementNode transform = (ElementNode) child;
            // Values are in thousandths of a percent: 50000 becomes 0.5; a missing or unparsable
            // val gives NaN and the modifier is skipped.
            double val = ChartNumbers.parseNumber(transform.getAttribute("val")) / 100000.0;
            if (Double.isNaN(val)) {
                continue;
            }
            switch (transform.name) {
                case "lumMod":
                    lumMod = (float) val;
                    break;
                case "lumOff":
                    lumOff = (float) val;
                    break;
                case "shade":
                    // shade 75000 moves each channel a quarter of the way to black, so 200 becomes
                    // 150.
                    color = mix(color, 0xFF000000, (float) (1 - val));
                    break;
                case "tint":
                    // tint 40000 moves each channel 60% of the way to white.
                    color = mix(color, 0xFFFFFFFF, (float) (1 - val));
                    break;
                case "alpha":
                    // alpha 50000 gives round(0.5 * 255) = 128, alpha 0x80; values above 100000
                    // are capped at full opacity.
                    color = (color & 0xFFFFFF) | ((int) Math.round(Math.min(1, val) * 255) << 24);
                    break;
                default:
                    break;
            }
        }
        // lumMod and lumOff are applied once, after all other modifiers whatever their order in
        // the element; if either appears twice the last one wins.
        return lumMod != 1f || lumOff != 0f ? changeLuminance(color, lumMod, lumOff) : color;
    }

    private static int mix(int color, int target, float amount) {
        // Alpha is kept from the source colour; only the three colour channels are interpolated.
        int result = color & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int from = color >> shift & 0xFF;
            int to = target >> shift & 0xFF;
            result |= Math.round(from + (to - from) * amount) << shift;
        }
        return result;
    }

    /** Multiplies the HSL luminance by lumMod and adds lumOff. */
    static int changeLuminance(int color, float lumMod, float lumOff) {
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2;
        float h = 0;
        float s = 0;
        if (max != min) {
            float d = max - min;
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            h = max == r ? (g - b) / d + (g < b ? 6 : 0) : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
            h /= 6;
        }
        // Luminance is clamped to 0 to 1 after the change; with 0xFF4472C4 and lumMod 0.6, l goes
        // from about 0.52 to about 0.31 while hue and saturation stay.
        l = Math.max(0, Math.min(1, l * lumMod + lumOff));
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        return (color & 0xFF000000) | Math.round(hue(p, q, h + 1 / 3f) * 255) << 16 | Math.round(hue(p, q, h) * 255) << 8 | Math.round(hue(p, q, h - 1 / 3f) * 255);
    }

    private static float hue(float p, float q, float t) {
        // t is wrapped into 0 to 1 so the red and blue calls with h plus or minus a third land on
        // the right part of the curve.
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (t < 1 / 6f) {
            return p + (q - p) * 6 * t;
        } else if (t < 1 / 2f) {
            return q;
        } else if (t < 2 / 3f) {
            return p + (q - p) * (2 / 3f - t) * 6;
        }
        return p;
    }
}
