/*
 * Shows a fixed set of font names in a RecyclerView, drawing each row in its own typeface loaded
 * from the app's assets and reporting taps to an optional listener. The names come from a string
 * array resource at construction. Binding builds an asset path for each row, and a click passes
 * the row view's tag to the listener.
 */
package ui.stickers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.R;

import java.util.ArrayList;
import java.util.List;

public class FontPickerAdapter extends RecyclerView.Adapter<FontPickerAdapter.FontViewHolder> {
    private LayoutInflater inflater;
    private List<String> fonts;
    private FontSelectListener listener;
    private Context context;

    public FontPickerAdapter(@NonNull Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.fonts = loadFonts(context);
        this.context = context;
    }

    /**
     * Reads entries 0 through 15, sixteen names in all, so the fonts array must hold at least
     * sixteen entries or indexing throws ArrayIndexOutOfBoundsException; entries past the
     * sixteenth are ignored.
     */
    private List<String> loadFonts(Context context) {
        List<String> list = new ArrayList<>();
        String fontNames[] = context.getResources().getStringArray(R.array.fonts);
        int length = 15;
        for (int i = 0; i <= length; i++) {
            list.add(fontNames[i]);
        }
        return list;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        // For example, the name "Sans" gives the path "fonts/Sans.ttf", which must exist under
        // assets for createFromAsset to load it on each bind.
        String fontName = "fonts/" + fonts.get(position) + ".ttf";
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),fontName);
        holder.label.setTypeface(typeface);
        holder.label.setTag(fontName);
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.font_picker_item_list, parent, false);
        return new FontViewHolder(view);
    }

    public void setFontSelectListener(FontSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.fonts.size();
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        FontViewHolder(View itemView) {
            super(itemView);
            this.label = itemView.findViewById(R.id.font_picker_view);
            // The handler calls toString on itemView's tag, so that tag must be set before a tap.
            itemView.setOnClickListener(view -> {
                onItemClick(itemView, view);
            });
        }

        private void onItemClick(View itemView, View view) {
            // With no listener set, taps do nothing.
            if (listener != null) {
                listener.onFontSelected(itemView.getTag().toString());
            }
        }
    }

    public interface FontSelectListener {
        void onFontSelected(String font);
    }
}
