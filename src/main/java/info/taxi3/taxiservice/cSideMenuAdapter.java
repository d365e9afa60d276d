package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class cSideMenuAdapter extends ArrayAdapter<cSideMenuItem> {

    cSideMenuItem data[] = null;

    //reference to the activity, used for its layout inflater
    Activity context;

    //pass in the resource location for the layout file and cache the current context/data
    // Used when making a list
    public cSideMenuAdapter(Activity context, cSideMenuItem[] data) {
        super(context, R.layout.i_sidemenu, data);
        this.context = context;
        this.data = data;
    }

    //Class to hold references to our view objects (textView and imgageView)
    static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowView = view;
        ViewHolder viewHolder;
        if (rowView == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.i_sidemenu, null, true);
            //configure view holder
            viewHolder = new ViewHolder();
            viewHolder.textView =  (TextView) rowView.findViewById(R.id.smItemText);
            viewHolder.imageView =  (ImageView) rowView.findViewById(R.id.smItemImage);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        //object item based on the position
        cSideMenuItem objectItem = data[position];

        //assign values to the view holder (which is pointing to our newly inflated or recycled view!)
        viewHolder.textView.setText(objectItem.title);
        viewHolder.imageView.setImageResource(objectItem.icon);

        return rowView;
    }

}
