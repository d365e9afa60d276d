/*
 * Turns each cOrderTemplate in the given list into a row of the i_order_template layout that shows
 * its title and description. Rows handed back by the list are reused, and their text views are
 * cached in the row tag.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class cOrderTemplateAdapter extends ArrayAdapter<cOrderTemplate> {

    private final Activity context;
    private final ArrayList<cOrderTemplate> ordersTemplates;

    public cOrderTemplateAdapter(Activity context, ArrayList<cOrderTemplate> ordersTemplates) {
        super(context, R.layout.i_order_template, ordersTemplates);
        this.context = context;
        this.ordersTemplates = ordersTemplates;
    }

    /**
     * The row's two text views, kept in the row tag so a recycled row needs no findViewById.
     */
    static class ViewHolder {
        public TextView tvOrderTemplateTitle;
        public TextView tvOrderTemplateData;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        cOrderTemplate orderTemplate = new cOrderTemplate();
        View rowView = view;
        ViewHolder viewHolder;
        // A null view means the list has no row to recycle, so a new one is inflated. Otherwise
        // the holder saved at its first inflation is read back from the tag.
        if (rowView == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.i_order_template, null, true);
            //configure view holder
            viewHolder = new ViewHolder();
            viewHolder.tvOrderTemplateTitle =  (TextView) rowView.findViewById(R.id.tvOrderTemplateTitle);
            viewHolder.tvOrderTemplateData =  (TextView) rowView.findViewById(R.id.tvOrderTemplateData);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder=(ViewHolder) rowView.getTag();
        }
        //fill data
        orderTemplate = ordersTemplates.get(position);
        // Text is set on every call, new or recycled, so a reused row never keeps the previous
        // item's values.
        viewHolder.tvOrderTemplateTitle.setText(orderTemplate.getTitle());
        viewHolder.tvOrderTemplateData.setText(orderTemplate.getDescription());
        return rowView;
    };
}
