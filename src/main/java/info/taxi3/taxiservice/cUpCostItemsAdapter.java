/*
 * Builds list rows for cUpCostItem entries, each showing the item's title and an icon chosen from
 * its type. Recycled rows are reused through a holder cached in the row tag.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class cUpCostItemsAdapter extends ArrayAdapter<cUpCostItem> {
    private final Activity context;
    private final ArrayList<cUpCostItem> cUpCostItems;

    public cUpCostItemsAdapter(Activity context, ArrayList<cUpCostItem> cUpCostItems) {
        super(context, R.layout.i_up_cost, cUpCostItems);
        this.context = context;
        this.cUpCostItems = cUpCostItems;
    }

    /**
     * The row's title text and icon, kept in the row tag.
     */
    static class ViewHolder {
        public TextView tvUpCostTitle;
        public ImageView imgUpCostImage;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        cUpCostItem itemUpCost = new cUpCostItem();
        View rowView = view;
        ViewHolder viewHolder;
        // With no row to recycle, one is inflated, and its two views are looked up once and saved
        // in the tag.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.i_up_cost, null, true);
            viewHolder = new ViewHolder();
            //configure view holder
            viewHolder.tvUpCostTitle = (TextView) rowView.findViewById(R.id.tvUpCostTitle);
            viewHolder.imgUpCostImage = (ImageView) rowView.findViewById(R.id.imgUpCostImage);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        //fill data
        itemUpCost = cUpCostItems.get(position);
        viewHolder.tvUpCostTitle.setText(itemUpCost.getTitle());
        
        // "no", "plus" and "express" each get their own icon. The icon is set on every call so a
        // recycled row's old icon is replaced.
        switch (itemUpCost.getType()){
            case "no":
                viewHolder.imgUpCostImage.setImageResource(R.drawable.cancel_br);
                break;
            case "plus":
                viewHolder.imgUpCostImage.setImageResource(R.drawable.tenge_br);
                break;
            case "express":
                viewHolder.imgUpCostImage.setImageResource(R.drawable.arrows_right_br);
                break;
            // Every other type shows the ok icon.
            default:
                viewHolder.imgUpCostImage.setImageResource(R.drawable.ok_br);
                break;
        }
        return rowView;
    };
}
