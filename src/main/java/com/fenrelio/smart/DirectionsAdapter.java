/*
 * Shows a list of route steps, each row an icon and a text built by InstructionFormatters from a
 * GeoFeature. The adapter itself is every row's click listener: onBindViewHolder stores the
 * feature in the row's tag, and onClick reads it back to notify the OnItemClickListener. The row
 * matching currentStep gets a highlighted text style, its icon size from a separate style and,
 * when guidance is set, guidance-aware text. Icon sizes for both styles are read once in the
 * constructor.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.DirectionsViewHolder> implements View.OnClickListener
{
    interface OnItemClickListener
    {
        void onItemClick(GeoFeature feature);
    }

    /**
     * Width, height and left margin in pixels for the current step's icon, in that order.
     */
    private final int[] currentSizes;
    private final Context context;
    private GeoFeature currentStep = null;
    private Guidance textOptions = null;
    private ArrayList<GeoFeature> data = new ArrayList<>();
    /**
     * The same three values for ordinary steps.
     */
    private final int[] sizes;
    private OnItemClickListener listener = null;

    public DirectionsAdapter(Context context)
    {
        this.context = context;
        this.currentSizes = loadDimensions(context, R.style.Fenrelio_Style_Directions_Image_Current);
        this.sizes = loadDimensions(context, R.style.Fenrelio_Style_Directions_Image);
    }

    /**
     * Reads width, height and left margin from the given style. The result follows the order of
     * the attribute array, and missing attributes default to 60, 60 and 0 pixels. MATCH_PARENT and
     * WRAP_CONTENT come back as their constant values when the style uses them.
     */
    private static int[] loadDimensions(Context context, int resId)
    {
        int[] out = new int[3];
        TypedArray array = context.obtainStyledAttributes(resId, new int[] {
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                android.R.attr.layout_marginLeft
        });
        out[0] = array.getLayoutDimension(0, 60);
        out[1] = array.getLayoutDimension(1, 60);
        out[2] = array.getLayoutDimension(2, 0);
        // Returns the TypedArray to the pool; the values have already been copied out.
        array.recycle();
        return out;
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    @Override
    public void onClick(View v)
    {
        Object tag = v.getTag();
        // Rows whose feature is a NullRoute never reach the listener, and clicks before a listener
        // is set are dropped.
        if (tag instanceof GeoFeature && !(tag instanceof NullRoute) && listener != null)
        {
            listener.onItemClick((GeoFeature)tag);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public DirectionsViewHolder onCreateViewHolder(ViewGroup p , int t)
    {
        LayoutInflater inflater = LayoutInflater.from(p.getContext());
        View root = inflater.inflate(R.layout.directions_item, p, false);
        return new DirectionsViewHolder(root);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(DirectionsViewHolder holder, int i)
    {
        GeoFeature feature = data.get(i);
        // Icon.
        int icon = InstructionFormatters.getIconResolver().getIconResource(context, feature);
        holder.icon.setImageResource(icon);
        // Text.
        holder.text.setText(InstructionFormatters.getFormatter().formatStep(context, feature));
        holder.root.setTag(feature);
        holder.root.setOnClickListener(this);
        // Compared by reference, so only the exact object held as the current step is highlighted.
        if (feature == currentStep)
        {
            TextViewCompat.setTextAppearance(holder.text, R.style.Fenrelio_Style_Directions_Text_Current);
            // Both branches set every size and the padding because view holders are reused; a row
            // once bound as current would otherwise keep the larger icon.
            holder.icon.getLayoutParams().width = currentSizes[0];
            holder.icon.getLayoutParams().height = currentSizes[1];
            // The style's left margin is applied to the icon as left padding.
            holder.icon.setPadding(currentSizes[2], 0, 0, 0);
            if (textOptions != null)
            {
                // Replaces the plain text set above, for the current step only.
                holder.text.setText(InstructionFormatters.getFormatter().formatStepWithGuidance(context, feature, textOptions));
            }
        }
        else
        {
            TextViewCompat.setTextAppearance(holder.text, R.style.Fenrelio_Style_Directions_Text);
            holder.icon.getLayoutParams().width = sizes[0];
            holder.icon.getLayoutParams().height = sizes[1];
            holder.icon.setPadding(sizes[2], 0, 0, 0);
        }
        // Clear content descriptions.
        holder.text.setContentDescription(null);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen, then rebinds every row.
     */
    public void setItems(List<GeoFeature> items)
    {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Takes effect at the next bind; no refresh is triggered here.
     */
    public void setTextOptions(Guidance textOptions)
    {
        this.textOptions = textOptions;
    }

    static class DirectionsViewHolder extends RecyclerView.ViewHolder
    {
        final View root;
        final ImageView icon;
        final TextView text;
        final View divider;

        DirectionsViewHolder(View view)
        {
            super(view);
            this.root = view;
            this.icon = view.findViewById(R.id.directions_image);
            this.text = view.findViewById(R.id.directions_text);
            this.divider = view.findViewById(R.id.directions_divider);
        }
    }
}
