/*
 * Displays a caller-supplied list of cAddress entries in i_address rows. The same list serves the
 * ArrayAdapter superclass and getView. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class cAddressTemplateAdapter extends ArrayAdapter<cAddress> {

    static class ViewHolder {
        public TextView tvName;
        public TextView tvComment;
        public View divider;
    }

    private final Activity context;
    /**
     * The same reference that was passed to super; getView reads positions from it directly.
     */
    private final ArrayList<cAddress> Adresses;

    public cAddressTemplateAdapter(Activity context, ArrayList<cAddress> addreses) {
        super(context, R.layout.i_address, addreses);
        this.Adresses = addreses;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if(view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.i_address, null, true);


            holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.tvComment = (TextView) view.findViewById(R.id.tvComment);
            holder.divider = view.findViewById(R.id.divider);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        cAddress address = Adresses.get(position);
        // The divider is hidden on every row.
        holder.divider.setVisibility(View.GONE);

        // Street entries show the street as the title with the house and porch text below it. For
        // a type outside the three cases the text views are left unchanged.
        switch(address.getType())
        {
            case "street":
                holder.tvName.setText(address.getStreet());
                holder.tvComment.setText(address.getHousePorch());
                break;
            case "point":
                holder.tvName.setText(address.getName());
                holder.tvComment.setText(address.getAddress());
                break;
            case "null":
                holder.tvName.setText(address.getName());
                holder.tvComment.setText(address.getComment());
                break;
        }
        return view;
    }
}
