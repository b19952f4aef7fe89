/*
 * Shows a grid of icon images loaded from the app's assets, and marks the selected icon with a
 * coloured rounded border. Callers register entries with addItem in display order. For each cell,
 * getView decodes the asset, draws a rounded background, fits the icon inside the padding and puts
 * the composed bitmap into an ImageView. getItem returns the entry's name, so clicks resolve to a
 * file name and not to a path.
 */
package de.jallator.plugin.nativeview.views.SumitIconSelection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.jallator.appv2.R;

import java.io.InputStream;
import java.util.ArrayList;

public class SumitIconAdapter extends BaseAdapter {
    /**
     * Used both to build new cells and to read the dimension, colour and asset resources on every
     * getView call.
     */
    private Context mContext;
    /**
     * Entries in the order they were added; position in the grid equals index here, and selection
     * flags are fixed once an entry is added.
     */
    private ArrayList<Item> mItems;

    public SumitIconAdapter(Context c) {
        mContext = c;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the display name, which callers cast to String, rather than the Item itself.
        return mItems.get(position).name;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell entries apart.
        return 0;
    }

    public void addItem(String filePath, String name, boolean isSelected) {
        mItems.add(new Item(filePath, name, isSelected));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        int iconSize        = mContext.getResources().getDimensionPixelSize(R.dimen.sumit_icon_size);
        int padding         = mContext.getResources().getDimensionPixelSize(R.dimen.sumit_icon_picker_padding);
        int borderRadius    = mContext.getResources().getDimensionPixelSize(R.dimen.sumit_icon_picker_border_radius);
        int selectedBorder  = mContext.getResources().getDimensionPixelSize(R.dimen.sumit_icon_picker_selected_border);

        // Padding is added on both sides, so an icon size of 48 and a padding of 8 give a 64 by 64
        // cell.
        int totalSize = iconSize + padding + padding;

        ImageView iconImageView;

        // A recycled view is reused as is; only a new ImageView gets the square layout params and
        // the crop scale type.
        if (view == null) {
            iconImageView = new ImageView(mContext);
            iconImageView.setLayoutParams(new AbsListView.LayoutParams(totalSize, totalSize));
            iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else {
            iconImageView = (ImageView) view;
        }

        Item item = mItems.get(position);

        try {
            String filePath = item.filePath;
            // The asset is opened and decoded again on every bind, with no caching between calls.
            InputStream inputStream = mContext.getAssets().open(filePath);
            Bitmap iconImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            // The composed cell is drawn into a fresh bitmap of the full cell size, so the icon
            // and the border become a single image.
            Bitmap tmpBitmap = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(tmpBitmap);

            Paint paint = new Paint();

            // Background, with a highlighted border when the icon is selected
            canvas.drawRoundRect(new RectF(0, 0, totalSize, totalSize), borderRadius, borderRadius, paint);
            if (item.isSelected) {
                paint.setColor(mContext.getResources().getColor(android.R.color.holo_green_light));

                // The full green rect is drawn first, then the smaller background rect inset by
                // selectedBorder on each side, so only a ring of that width stays green.
                canvas.drawRoundRect(new RectF(0, 0, totalSize, totalSize), borderRadius, borderRadius, paint);

                paint.setColor(mContext.getResources().getColor(R.color.sumit_icon_selection_background));
                canvas.drawRoundRect(new RectF(selectedBorder, selectedBorder, totalSize - selectedBorder, totalSize - selectedBorder), borderRadius, borderRadius, paint);
            }
            else {
                paint.setColor(mContext.getResources().getColor(R.color.sumit_icon_selection_background));

                canvas.drawRoundRect(new RectF(0, 0, totalSize, totalSize), borderRadius, borderRadius, paint);
            }

            Bitmap targetBitmap;

            // Non-square icons are scaled to fit and centered
            if (iconImage.getWidth() != iconImage.getHeight()) {
                Matrix matrix = new Matrix();
                // ScaleToFit.CENTER keeps the aspect ratio, so a 200 by 100 icon in a 48 pixel
                // square becomes 48 by 24.
                matrix.setRectToRect(new RectF(0, 0, iconImage.getWidth(), iconImage.getHeight()), new RectF(0, 0, iconSize, iconSize), Matrix.ScaleToFit.CENTER);
                float[] values = new float[9];
                matrix.getValues(values);
                float scaleFactor = values[Matrix.MSCALE_X];

                // Applies the fit matrix to produce the scaled copy whose size sets the centring
                // offsets below.
                Bitmap transBitmap = Bitmap.createBitmap(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), matrix, true);

                int offsetX = 0, offsetY = 0;

                // Only the shorter side needs an offset: for the 48 by 24 case, offsetY is (48 -
                // 24) / 2 = 12 and offsetX stays 0.
                if (transBitmap.getWidth() > transBitmap.getHeight()) {
                    offsetY = (iconSize - transBitmap.getHeight()) / 2;
                }
                else if (transBitmap.getWidth() < transBitmap.getHeight()) {
                    offsetX = (iconSize - transBitmap.getWidth()) / 2;
                }

                float iconX = padding + offsetX;
                float iconY = padding + offsetY;

                try {
                    canvas.drawBitmap(transBitmap, iconX, iconY, null);

                    iconImageView.setAdjustViewBounds(true);
                    iconImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), tmpBitmap));
                }
                catch (Exception e) {
                    // If drawing the fitted copy throws, the icon is instead stretched to a full
                    // square at the padding offset.
                    targetBitmap = Bitmap.createScaledBitmap(iconImage, iconSize, iconSize, false);

                    canvas.drawBitmap(targetBitmap, padding, padding, null);
                    iconImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), tmpBitmap));
                }
            }
            else {
                // Square icons only need resizing to iconSize and are drawn at the padding offset.
                targetBitmap = Bitmap.createScaledBitmap(iconImage, iconSize, iconSize, false);

                canvas.drawBitmap(targetBitmap, padding, padding, null);
                iconImageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), tmpBitmap));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return iconImageView;
    }

    /**
     * One grid entry: the asset path to decode, the name returned by getItem, and whether to draw
     * the selection border.
     */
    private class Item {
        public String filePath;
        public String name;
        public boolean isSelected;

        public Item(String filePath, String name, boolean isSelected) {
            this.filePath = filePath;
            this.name = name;
            this.isSelected = isSelected;
        }
    }
}
