/*
 * Renders cDeliveryItem entries as rows with a name, a cost text and an optional description,
 * recycling rows through a ViewHolder in the view tag. Besides setting the three texts, getView
 * sets the description's visibility and the cost view's layout weight for each item. It sets both
 * on every call, so a recycled row carries nothing over from its previous item.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class cDeliveryItemsAdapter extends ArrayAdapter<cDeliveryItem> {
    private final Activity context;
    private final ArrayList<cDeliveryItem> cDeliveryItems;

    public cDeliveryItemsAdapter(Activity context, ArrayList<cDeliveryItem> cDeliveryItems) {
        super(context, R.layout.i_delivery_type, cDeliveryItems);

        this.context = context;
        this.cDeliveryItems = cDeliveryItems;
    }

    /**
     * getDescr and getCostDescr must return non-null strings, since their lengths are read. An
     * empty string is what hides the description and sets the cost weight to zero.
     */
    public View getView(int position, View view, ViewGroup parent) {

        cDeliveryItem cDeliveryItem = new cDeliveryItem();

        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.i_delivery_type, null, true);
            holder = new ViewHolder();
            holder.tvDeliveryTypeName = (TextView) view.findViewById(R.id.tvDeliveryTypeName);
            holder.tvDeliveryTypeCost = (TextView) view.findViewById(R.id.tvDeliveryTypeCost);
            holder.tvDeliveryTypeDescr = (TextView) view.findViewById(R.id.tvDeliveryTypeDescr);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        cDeliveryItem = cDeliveryItems.get(position);
        holder.tvDeliveryTypeName.setText(cDeliveryItem.getName());
        holder.tvDeliveryTypeCost.setText(cDeliveryItem.getCostDescr());
        holder.tvDeliveryTypeDescr.setText(cDeliveryItem.getDescr());
        // The description shows only when there is one; a recycled row is set either way.
        if (cDeliveryItem.getDescr().length()>0){
            holder.tvDeliveryTypeDescr.setVisibility(View.VISIBLE);
        } else {
            holder.tvDeliveryTypeDescr.setVisibility(View.GONE);
        }
        // Empty cost text gets weight 0 so the name can take the row width; other rows, recycled
        // ones too, get the layout's weight 1.
        if (cDeliveryItem.getCostDescr().length()==0){
            // The cast holds only while the cost view sits directly in a LinearLayout in
            // i_delivery_type. The params object is changed in place and set back, which requests
            // a new layout pass.
            LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)holder.tvDeliveryTypeCost.getLayoutParams();
            param.weight=0;
            holder.tvDeliveryTypeCost.setLayoutParams(param);
        } else {
            LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)holder.tvDeliveryTypeCost.getLayoutParams();
            param.weight=1;
            holder.tvDeliveryTypeCost.setLayoutParams(param);
        }

        return view;
    }

    static class ViewHolder {
        public TextView tvDeliveryTypeName;
        public TextView tvDeliveryTypeCost;
        public TextView tvDeliveryTypeDescr;
    }


}
