/*
 * Builds a fixed list of sixteen named palettes of ten colors each and serves them to a ViewPager,
 * one page per palette. The constructor fills the list, getCount reports its size, and getItem
 * turns a page position into a new ColorFragment. That fragment gets the position, the palette at
 * that index and the weak activity reference. List order is therefore page order: moving a block
 * in initPalettes moves its page.
 */
package com.daldario.coloring.club.view.coloring;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldario.coloring.club.ColoringActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * As a FragmentStatePagerAdapter it may destroy off-screen page fragments and later ask getItem
 * for them again, so each page must be rebuildable from its position alone.
 */
public class ColorPagerAdapter extends FragmentStatePagerAdapter {


    /**
     * Index in this list equals pager position; getCount and getItem only read it.
     */
    private ArrayList<ColorPalette> palettes;
    /**
     * Held weakly so that the adapter and the fragments it creates do not by themselves keep the
     * activity alive; it is handed on as the same reference object and never dereferenced here.
     */
    private WeakReference<ColoringActivity> activityRef;

    public ColorPagerAdapter(@NonNull FragmentManager fm, WeakReference<ColoringActivity> activityRef) {
        super(fm);
        // Runs before activityRef is set, which works because building palettes never touches the
        // activity.
        initPalettes();
        this.activityRef = activityRef;
    }

    /**
     * Assigns a fresh list on each call, so calling it again yields the same sixteen palettes
     * rather than appending duplicates. Each color slot gets a '#' plus six hex digit string, and
     * the name is set after the colors.
     */
    public void initPalettes() {
        palettes = new ArrayList<>();
        // Position 0, the first page.
        ColorPalette sunsetPalet = new ColorPalette();
        sunsetPalet.setColor1("#A75D5D");
        sunsetPalet.setColor2("#D3756B");
        sunsetPalet.setColor3("#F0997D");
        sunsetPalet.setColor4("#FFC3A1");
        sunsetPalet.setColor5("#7B2869");
        sunsetPalet.setColor6("#9D3C72");
        sunsetPalet.setColor7("#C85C8E");
        sunsetPalet.setColor8("#FFBABA");
        sunsetPalet.setColor9("#FFE15D");
        sunsetPalet.setColor10("#F49D1A");
        sunsetPalet.setName("Sunset");
        palettes.add(sunsetPalet);

        // Position 1. Its colors 1, 2 and 4 to 8 reappear in Light and its colors 5 to 8 open
        // Cold, but every palette sets its own strings, so editing values here changes no other
        // page.
        ColorPalette pastelPale = new ColorPalette();
        pastelPale.setColor1("#B9F3FC");
        pastelPale.setColor2("#AEE2FF");
        pastelPale.setColor3("#93C6E7");
        pastelPale.setColor4("#FEDEFF");
        pastelPale.setColor5("#7286D3");
        pastelPale.setColor6("#8EA7E9");
        pastelPale.setColor7("#E5E0FF");
        pastelPale.setColor8("#FFF2F2");
        pastelPale.setColor9("#B5D5C5");
        pastelPale.setColor10("#B08BBB");
        pastelPale.setName("Pastel");
        palettes.add(pastelPale);

        // Position 2. Its colors 9 and 10 equal Neon's colors 5 and 6.
        ColorPalette retropale = new ColorPalette();
        retropale.setColor1("#84D2C5");
        retropale.setColor2("#E4C988");
        retropale.setColor3("#C27664");
        retropale.setColor4("#B05A7A");
        retropale.setColor5("#FF8B13");
        retropale.setColor6("#ECECEC");
        retropale.setColor7("#F273E6");
        retropale.setColor8("#CF4DCE");
        retropale.setColor9("#39B5E0");
        retropale.setColor10("#A31ACB");
        retropale.setName("Retro");
        palettes.add(retropale);

        // Position 3. Its first four colors also open Summer.
        ColorPalette neonPale = new ColorPalette();
        neonPale.setColor1("#FFEA20");
        neonPale.setColor2("#8DCBE6");
        neonPale.setColor3("#9DF1DF");
        neonPale.setColor4("#E3F6FF");
        neonPale.setColor5("#39B5E0");
        neonPale.setColor6("#A31ACB");
        neonPale.setColor7("#FF78F0");
        neonPale.setColor8("#F5EA5A");
        neonPale.setColor9("#FFFFD0");
        neonPale.setColor10("#F3CCFF");
        neonPale.setName("Neon");
        palettes.add(neonPale);


        // Position 4. Colors 1 to 4 and 9 to 10 repeat the same slots of Sunset; only colors 5 to
        // 8 differ.
        ColorPalette goldPale = new ColorPalette();
        goldPale.setColor1("#A75D5D");
        goldPale.setColor2("#D3756B");
        goldPale.setColor3("#F0997D");
        goldPale.setColor4("#FFC3A1");
        goldPale.setColor5("#FF7B54");
        goldPale.setColor6("#FFB26B");
        goldPale.setColor7("#FFD56F");
        goldPale.setColor8("#939B62");
        goldPale.setColor9("#FFE15D");
        goldPale.setColor10("#F49D1A");
        goldPale.setName("Gold");
        palettes.add(goldPale);

        // Position 5. It matches Pastel in every slot except colors 3, 9 and 10.
        ColorPalette lightPale = new ColorPalette();
        lightPale.setColor1("#B9F3FC");
        lightPale.setColor2("#AEE2FF");
        lightPale.setColor3("#AEE2FF");
        lightPale.setColor4("#FEDEFF");
        lightPale.setColor5("#7286D3");
        lightPale.setColor6("#8EA7E9");
        lightPale.setColor7("#E5E0FF");
        lightPale.setColor8("#FFF2F2");
        lightPale.setColor9("#FFD4D4");
        lightPale.setColor10("#FFFFE8");
        lightPale.setName("Light");
        palettes.add(lightPale);

        // Position 6. Colors 4 to 6 are the same values as Cold's colors 6 to 8.
        ColorPalette darkPale = new ColorPalette();
        darkPale.setColor1("#301E67");
        darkPale.setColor2("#5B8FB9");
        darkPale.setColor3("#B6EADA");
        darkPale.setColor4("#00337C");
        darkPale.setColor5("#1C82AD");
        darkPale.setColor6("#03C988");
        darkPale.setColor7("#3C2A21");
        darkPale.setColor8("#D5CEA3");
        darkPale.setColor9("#810CA8");
        darkPale.setColor10("#E5B8F4");
        darkPale.setName("Dark");
        palettes.add(darkPale);

        // Position 7. Colors 5 to 8 are Sunset's first four, and color 9 matches Pastel's color 9.
        ColorPalette warmPale = new ColorPalette();
        warmPale.setColor1("#86A3B8");
        warmPale.setColor2("#E8D2A6");
        warmPale.setColor3("#F48484");
        warmPale.setColor4("#F55050");
        warmPale.setColor5("#A75D5D");
        warmPale.setColor6("#D3756B");
        warmPale.setColor7("#F0997D");
        warmPale.setColor8("#FFC3A1");
        warmPale.setColor9("#B5D5C5");
        warmPale.setColor10("#ECA869");
        warmPale.setName("Warm");
        palettes.add(warmPale);

        // Position 8. It opens with Pastel's colors 5 to 8.
        ColorPalette coldPalette = new ColorPalette();
        coldPalette.setColor1("#7286D3");
        coldPalette.setColor2("#8EA7E9");
        coldPalette.setColor3("#E5E0FF");
        coldPalette.setColor4("#FFF2F2");
        coldPalette.setColor5("#13005A");
        coldPalette.setColor6("#00337C");
        coldPalette.setColor7("#1C82AD");
        coldPalette.setColor8("#03C988");
        coldPalette.setColor9("#91D8E4");
        coldPalette.setColor10("#EAFDFC");
        coldPalette.setName("Cold");
        palettes.add(coldPalette);

        // Position 9, the tenth page.
        ColorPalette summerPale = new ColorPalette();
        summerPale.setColor1("#FFEA20");
        summerPale.setColor2("#8DCBE6");
        summerPale.setColor3("#9DF1DF");
        summerPale.setColor4("#E3F6FF");
        summerPale.setColor5("#0081C9");
        summerPale.setColor6("#5BC0F8");
        summerPale.setColor7("#86E5FF");
        summerPale.setColor8("#E5BA73");
        summerPale.setColor9("#FFB100");
        summerPale.setColor10("#C58940");
        summerPale.setName("Summer");
        palettes.add(summerPale);

        // Position 10. Colors 7 and 8 equal Winter's colors 7 and 8.
        ColorPalette fallPale = new ColorPalette();
        fallPale.setColor1("#65647C");
        fallPale.setColor2("#8B7E74");
        fallPale.setColor3("#C7BCA1");
        fallPale.setColor4("#F1D3B3");
        fallPale.setColor5("#61764B");
        fallPale.setColor6("#9BA17B");
        fallPale.setColor7("#CFB997");
        fallPale.setColor8("#FAD6A5");
        fallPale.setColor9("#F1A661");
        fallPale.setColor10("#E38B29");
        fallPale.setName("Fall");
        palettes.add(fallPale);

        // Position 11, the twelfth page.
        ColorPalette winterPalet = new ColorPalette();
        winterPalet.setColor1("#00425A");
        winterPalet.setColor2("#1F8A70");
        winterPalet.setColor3("#BFDB38");
        winterPalet.setColor4("#FC7300");
        winterPalet.setColor5("#567189");
        winterPalet.setColor6("#7B8FA1");
        winterPalet.setColor7("#CFB997");
        winterPalet.setColor8("#FAD6A5");
        winterPalet.setColor9("#3C79F5");
        winterPalet.setColor10("#2DCDDF");
        winterPalet.setName("Winter");
        palettes.add(winterPalet);

        // Position 12, the thirteenth page.
        ColorPalette springpale = new ColorPalette();
        springpale.setColor1("#D7E9B9");
        springpale.setColor2("#FFFBAC");
        springpale.setColor3("#FFD495");
        springpale.setColor4("#FAAB78");
        springpale.setColor5("#F7A4A4");
        springpale.setColor6("#FEBE8C");
        springpale.setColor7("#B6E2A1");
        springpale.setColor8("#FFB9B9");
        springpale.setColor9("#FFDDD2");
        springpale.setColor10("#FF8DC7");
        springpale.setName("Spring");
        palettes.add(springpale);

        // Position 13. Color 6 is the same value as Earth's color 3.
        ColorPalette naturPalet = new ColorPalette();
        naturPalet.setColor1("#E5D9B6");
        naturPalet.setColor2("#A4BE7B");
        naturPalet.setColor3("#5F8D4E");
        naturPalet.setColor4("#285430");
        naturPalet.setColor5("#557153");
        naturPalet.setColor6("#AA8B56");
        naturPalet.setColor7("#9F8772");
        naturPalet.setColor8("#665A48");
        naturPalet.setColor9("#FFAE6D");
        naturPalet.setColor10("#FECD70");
        naturPalet.setName("Nature");
        palettes.add(naturPalet);

        // Position 14, the fifteenth page.
        ColorPalette earthPale = new ColorPalette();
        earthPale.setColor1("#395144");
        earthPale.setColor2("#4E6C50");
        earthPale.setColor3("#AA8B56");
        earthPale.setColor4("#F0EBCE");
        earthPale.setColor5("#FFF8EA");
        earthPale.setColor6("#9E7676");
        earthPale.setColor7("#815B5B");
        earthPale.setColor8("#815B5B");
        earthPale.setColor9("#B7C4CF");
        earthPale.setColor10("#7D6E83");
        earthPale.setName("Earth");
        palettes.add(earthPale);

        // Position 15, the last page; after this add the list holds 16 palettes.
        ColorPalette rainbowPale = new ColorPalette();
        rainbowPale.setColor1("#00FFD1");
        rainbowPale.setColor2("#31C6D4");
        rainbowPale.setColor3("#FFFF00");
        rainbowPale.setColor4("#FF1E1E");
        rainbowPale.setColor5("#F94892");
        rainbowPale.setColor6("#FF7F3F");
        rainbowPale.setColor7("#FBDF07");
        rainbowPale.setColor8("#89CFFD");
        rainbowPale.setColor9("#333C83");
        rainbowPale.setColor10("#AB46D2");
        rainbowPale.setName("Rainbow");
        palettes.add(rainbowPale);


    }

    /**
     * With initPalettes as written this returns 16.
     */
    @Override
    public int getCount() {
        return palettes.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions 0 to getCount() - 1, so get stays in range; a new
        // fragment is built every time the pager needs this page.
        ColorPalette palet = palettes.get(position);
        return new ColorFragment(position, palet, this.activityRef);
    }
}
