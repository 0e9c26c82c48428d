/*
 * Builds one palette page: the name goes into its text view, and each of the ten colour strings is
 * parsed, painted onto its swatch and bound to a click that forwards that colour to the activity's
 * setColor.
 */
package com.daldario.coloring.club.view.coloring;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daldario.coloring.club.ColoringActivity;
import com.daldario.coloring.club.R;

import java.lang.ref.WeakReference;

/**
 * One page of the palette pager: the palette's name and its ten colours; a tapped colour becomes
 * the fill colour of the coloring screen.
 */
public class ColorFragment extends Fragment {

    /**
     * Entry i pairs with palette colour i+1 in onCreateView, so both lists must keep the same
     * length and order.
     */
    private static final int[] SWATCH_IDS = {R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5,
            R.id.color6, R.id.color7, R.id.color8, R.id.color9, R.id.color10};

    private final int position;
    private final ColorPalette palette;
    /**
     * Held weakly so this fragment does not keep the activity alive; once the activity is gone,
     * clicks do nothing.
     */
    private final WeakReference<ColoringActivity> activityRef;

    public ColorFragment(int position, ColorPalette palette, WeakReference<ColoringActivity> activityRef) {
        this.position = position;
        this.palette = palette;
        this.activityRef = activityRef;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        ((TextView) view.findViewById(R.id.palette_name)).setText(palette.getName());
        String[] colors = {palette.color1, palette.color2, palette.color3, palette.color4, palette.color5,
                palette.color6, palette.color7, palette.color8, palette.color9, palette.color10};
        for (int i = 0; i < SWATCH_IDS.length; i++) {
            // Color.parseColor takes strings such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything it cannot read, which fails the whole view.
            int color = Color.parseColor(colors[i]);
            View swatch = view.findViewById(SWATCH_IDS[i]);
            swatch.setBackgroundColor(color);
            // The lambda captures this pass's parsed int, so each swatch sends its own colour.
            swatch.setOnClickListener(v -> onColorClick(color));
        }
        return view;
    }

    private void onColorClick(int color) {
        if (activityRef.get() != null) {
            activityRef.get().setColor(color);
        }
    }
}
