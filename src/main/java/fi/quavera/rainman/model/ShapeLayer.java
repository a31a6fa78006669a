/*
 * Describes a shape layer through flags for borders, roads, municipalities, provinces and names,
 * and turns those flags into a prefix such as "shape_b_n_". The full constructor stores that
 * prefix as the layer's name. getDefault builds a fresh layer with the default flags for the same
 * border kind.
 */
package fi.quavera.rainman.model;

public class ShapeLayer extends Layer {

    public boolean roads = false;
    public boolean municipality = false;
    public boolean province = false;
    public boolean names = false;
    public boolean isBorder = false;
    private String prefix = null;

    public ShapeLayer() {
        super("shape");
    }

    public ShapeLayer(boolean isBorder) {
        super("shape");
        this.isBorder = isBorder;
    }

    /**
     * Only this constructor sets name; the other two leave it as Layer set it.
     */
    public ShapeLayer(boolean isBorder, boolean roads, boolean municipality, boolean province, boolean names) {
        super("shape");
        this.isBorder = isBorder;
        this.roads = roads;
        this.municipality = municipality;
        this.province = province;
        this.names = names;
        this.name = getHashPrefix();
        this.prefix = getHashPrefix();
    }

    /**
     * Appends one letter per set flag in the fixed order b, r, m, p, n, so border plus names gives
     * "shape_b_n_". The result is cached on the first call, so later flag changes do not alter it.
     */
    public String getHashPrefix() {
        if (prefix == null) {
            StringBuffer sb = new StringBuffer("shape_");
            if (isBorder) {
                sb.append("b_");
            }
            if (roads) {
                sb.append("r_");
            }
            if (municipality) {
                sb.append("m_");
            }
            if (province) {
                sb.append("p_");
            }
            if (names) {
                sb.append("n_");
            }
            prefix = sb.toString();
        }
        return prefix;
    }

    public String getDefaultBorderHashPrefix() {
        return "shape_b_n_";
    }

    public String getDefaultNonBorderHashPrefix() {
        return "shape_r_";
    }

    /**
     * Border layers default to border plus names and others to roads only, matching the two
     * default prefix getters.
     */
    public static ShapeLayer getDefault(ShapeLayer oldLayer) {
        ShapeLayer result;
        if (oldLayer.isBorder) {
            result = new ShapeLayer(true, false, false, false, true);
        } else {
            result = new ShapeLayer(false, true, false, false, false);
        }
        return result;
    }

    public boolean isRoads() {
        return roads;
    }

    public boolean isMunicipality() {
        return municipality;
    }

    public boolean isProvince() {
        return province;
    }

    public boolean isNames() {
        return names;
    }

    public boolean isBorder() {
        return isBorder;
    }
}
