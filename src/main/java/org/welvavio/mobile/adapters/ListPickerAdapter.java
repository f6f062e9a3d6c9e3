/*
 * Backs an Android list view with AppMenuItem entries. Separator entries are shown as subheadings;
 * other entries are shown as rows with an icon, a label, an optional description and a strip of
 * tappable action icons. getItemViewType decides which layout each position inflates and binds,
 * and getView fills recycled views for that type. Drawables are looked up by resource name and
 * cached in one shared map. Taps on action icons are passed to the registered MoreActionsListener
 * with the action's action string and payload, while a set of toggled positions is kept separately
 * for callers to read and clear.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.mobile.R;
import org.welvavio.mobile.ThemeUtils;
import org.welvavio.mobile.model.AppMenuItem;

public class ListPickerAdapter extends BaseAdapter {

    /**
     * View type codes returned by getItemViewType; they must stay within 0 to ITEM_VIEW_TYPE_COUNT
     * minus one, because the list view uses them as indices when recycling views.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;

    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    private final Context context;
    /**
     * Held as given, then emptied and refilled in place by refill, so the caller must pass a
     * mutable list.
     */
    private final List<AppMenuItem> items;
    /**
     * Layout inflated for regular rows; separator rows always use the subheading layout instead.
     */
    private final int itemLayout;
    private Set<Integer> selectedPositions;

    // "more" action click callback
    public interface MoreActionsListener {
        void onClickMore(View view, String action, String payload);
    }

    private MoreActionsListener moreListener;

    /**
     * Cache from drawable resource name to the loaded Drawable, filled lazily by getIcon; each
     * entry is shared by every row that uses the same name.
     */
    private Map<String, Drawable> icons;

    public ListPickerAdapter(Context context, List<AppMenuItem> items) {
        this(context, items, R.layout.item_listpicker);
    }

    public ListPickerAdapter(Context context, List<AppMenuItem> items, int layout) {
        this.context = context;
        this.items = items;
        itemLayout = layout;
        selectedPositions = new HashSet<>();
        icons = new HashMap<>();
    }

    /**
     * Replaces the contents of the list given to the constructor, then tells the attached view to
     * rebind every visible row.
     */
    public void refill(List<AppMenuItem> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so the list view only hands getView a recycled view that was inflated from
        // the same layout as the position's type.
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        AppMenuItem item = items.get(position);
        if (item.isSeparator()) {
            return ITEM_VIEW_TYPE_SEPARATOR;
        } else {
            return ITEM_VIEW_TYPE_REGULAR;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled items cannot be clicked or selected; getView also dims them.
        if(!(items.get(position).isEnabled())) return false;
        return super.isEnabled(position);
    }

    private Drawable getIcon(String icon) {
        if (icon == null) return null;
        Drawable drawable = icons.get(icon);
        if (drawable == null) {
            // Looks the name up as a drawable resource in the app package; an unknown name gives
            // 0, returns null and is not cached, so that lookup repeats on every bind.
            int resourceId = context.getResources().getIdentifier(
                    icon, "drawable", context.getPackageName());
            if (resourceId == 0) return null;
            drawable = AppCompatResources.getDrawable(context, resourceId);
            icons.put(icon, drawable);
        }
        return drawable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        AppMenuItem item = (AppMenuItem)getItem(position);

        // Inflate only when nothing is recycled; a recycled view already has the right layout
        // because of the view type.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                type == ITEM_VIEW_TYPE_REGULAR ? itemLayout : R.layout.subheading, parent, false);
        }

        if (type == ITEM_VIEW_TYPE_SEPARATOR) {
            TextView separator = convertView.findViewById(R.id.separator);
            separator.setText(item.getText());
        } else if (type == ITEM_VIEW_TYPE_REGULAR) {
            ImageView icon = convertView.findViewById(R.id.state);
            TextView label = convertView.findViewById(R.id.name);

            // check if menu item is enabled
            if(item.isEnabled()) {
                // Recycled rows keep their earlier alpha, so both branches must set it; 0.4 dims a
                // disabled row.
                convertView.setAlpha(1.0F);
            } else {
                convertView.setAlpha(0.4F);
            }

            if (item == null) {
                // nop
            } else  {
                Drawable iconDrawable = getIcon(item.getIcon());
                // GONE rather than INVISIBLE, so a row without an icon does not reserve the icon's
                // space.
                icon.setVisibility(iconDrawable == null ? View.GONE : View.VISIBLE);
                if(iconDrawable != null)
                    icon.setImageDrawable(iconDrawable);
                label.setText(item.getText());
                TextView description = convertView.findViewById(R.id.description);
                // Only some layouts contain a description view, so it may be absent here.
                if (description != null) {
                    String subText = item.getSubText();
                    if (subText != null) {
                        description.setVisibility(View.VISIBLE);
                        description.setText(subText);
                    } else {
                        description.setVisibility(View.GONE);
                    }
                }
                List<AppMenuItem> moreActions = item.getMoreActions();
                LinearLayoutCompat moreHolder = convertView.findViewById(R.id.more_container);
                if (moreHolder != null) {
                    // Recycled rows still hold the previous item's action icons, so they are
                    // cleared before this item's are added.
                    moreHolder.removeAllViews();
                    if (moreActions != null && moreActions.size() > 0) {
                        // The listener is read once per bind, so a later setMoreListener call only
                        // reaches rows bound afterwards.
                        MoreActionsListener l = moreListener;
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = context.getTheme();
                        theme.resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);

                        int height = Math.round(typedValue.getDimension(context.getResources().getDisplayMetrics()));
                        for (AppMenuItem action : item.getMoreActions()) {
                            ImageView moreIcon = new ImageView(context);
                            Drawable img = getIcon(action.getIcon());
                            if (img != null) {
                                // The cached drawable is shared with other rows, so a separate
                                // instance made from its constant state is mutated before tinting;
                                // tinting the cached one would recolour every row icon with that
                                // name.
                                Drawable.ConstantState state = img.getConstantState();
                                img = (state != null ? state.newDrawable() : img).mutate();
                                img.setTint(ThemeUtils.getThemeColor(context, R.attr.colorControlNormal));
                            }
                            moreIcon.setImageDrawable(img);
                            moreIcon.setScaleType(ImageView.ScaleType.CENTER);
                            // 16dp converted to pixels; for example, at density 2.0 this gives 32
                            // px of padding on each side.
                            int padding = (int)(16 * context.getResources().getDisplayMetrics().density);
                            moreIcon.setPadding(padding, padding, padding, padding);
                            if (l != null) {
                                moreIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        l.onClickMore(v, action.getAction(), action.getPayload());
                                    }
                                });
                            }
                            moreHolder.addView(moreIcon);
                        }
                    }
                }
            }
        }

        return convertView;
    }

    public void setMoreListener(MoreActionsListener listener) {
        moreListener = listener;
    }

    /**
     * add returns false when the position is already present, and that case removes it; toggling
     * position 3 twice leaves the set as it was.
     */
    public void toggleSelection(int position) {
        if(!selectedPositions.add(position)) {
            selectedPositions.remove(position);
        }
    }

    public void clearSelections() {
        selectedPositions.clear();
    }

    /**
     * Returns the adapter's own set, so changes made by the caller alter the adapter's selection;
     * positions are plain ints and are not adjusted by refill.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }
}
