/*
 * Holds one palette: a display name and ten color strings in slots color1 to color10, which
 * ColorPagerAdapter fills through the setters.
 */
package com.daldario.coloring.club.view.coloring;

public class ColorPalette {

    public String name;

    /**
     * The colors are ten fixed fields rather than a list, so code that walks them must name each
     * slot.
     */
    public String color1;
    public String color2;
    public String color3;
    public String color4;
    public String color5;
    public String color6;
    public String color7;
    public String color8;
    public String color9;
    public String color10;

    public String getName() {
        return name;
    }

    /**
     * The colors have setters but no getters; readers use the public fields directly, and only the
     * name has a getter.
     */
    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public void setColor10(String color10) {
        this.color10 = color10;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    public void setColor4(String color4) {
        this.color4 = color4;
    }

    public void setColor5(String color5) {
        this.color5 = color5;
    }

    public void setColor6(String color6) {
        this.color6 = color6;
    }

    public void setColor7(String color7) {
        this.color7 = color7;
    }

    public void setColor8(String color8) {
        this.color8 = color8;
    }

    public void setColor9(String color9) {
        this.color9 = color9;
    }

    public void setName(String name) {
        this.name = name;
    }
}
