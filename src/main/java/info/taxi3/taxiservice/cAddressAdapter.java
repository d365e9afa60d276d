/*
 * Feeds an autocomplete-style list with address suggestions fetched from the server for the typed
 * text. The filter's performFiltering runs on the Filter worker thread and calls cAddressJsonParse
 * synchronously. publishResults then runs on the UI thread and copies the results into Adresses,
 * the adapter's own list. The ArrayAdapter superclass is built without a list, so getCount and
 * getItem are overridden to read Adresses. getView renders rows through a ViewHolder cached in
 * each view's tag.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class cAddressAdapter extends ArrayAdapter<cAddress> {

    static class ViewHolder {
        public TextView tvName;
        public TextView tvComment;
        public ImageView imgAddress;
    }

    private final Activity context;
    /**
     * Starts empty, so nothing is listed until a filter pass publishes values. Only publishResults
     * changes it.
     */
    private final ArrayList<cAddress> Adresses = new ArrayList<>();

    protected static final String TAG = "cAddressAdapter";
    String IP_ADDRESS = "", MAIN_PATH = "";

    public cAddressAdapter(Activity context , String SERVER_ADDRESS, String IP_ADDRESS, String MAIN_PATH) {
        super(context, R.layout.i_address);
        this.IP_ADDRESS = IP_ADDRESS;
        this.MAIN_PATH = MAIN_PATH;
        this.context = context;
    }

    @Override
    public int getCount() {
        return Adresses.size();
    }

    @Override
    public cAddress getItem(int position) {
        return Adresses.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A new parser is made for each query from the server settings captured by the
                // constructor.
                cAddressJsonParse cAddressJsonParse = new cAddressJsonParse(IP_ADDRESS, MAIN_PATH);
                // A null constraint returns empty results, with count 0 and null values.
                if (constraint!=null) {
                    try {
                        List<cAddress> addresses = cAddressJsonParse.getParseJsonWCF(constraint.toString());
                        // Assign the data to the FilterResults: the list that the UI reads is filled in publishResults
                        filterResults.values = addresses;
                        filterResults.count = addresses.size();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values keep the previous suggestions, while a non-null list, even an empty
                // one, replaces them.
                if (results != null && results.values != null) {
                    List<cAddress> addresses = (List<cAddress>) results.values;
                    Adresses.clear();
                    for (int i = 0; i < addresses.size(); i++) {
                        Adresses.add(addresses.get(i));
                    }
                }
                // An empty result calls notifyDataSetInvalidated; otherwise notifyDataSetChanged
                // redraws the rows.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return myFilter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when there is no view to recycle. Its holder is stored in the tag
        // so that later calls skip findViewById.
        if(view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.i_address, null, true);


            holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.tvComment = (TextView) view.findViewById(R.id.tvComment);
            holder.imgAddress = (ImageView)view.findViewById(R.id.imgAddress);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        cAddress address = Adresses.get(position);

        // These defaults are then overridden by type, and a type outside the three cases keeps the
        // name over the address. The icon is hidden on every row.
        holder.tvName.setText(address.getName());
        holder.tvComment.setText(address.getAddress());
        holder.imgAddress.setVisibility(View.GONE);

        switch(address.getType())
        {
            // Street entries show the composed street, house and porch text as the title and the
            // comment below it.
            case "street":
                holder.tvName.setText(address.getAddress());
                holder.tvComment.setText(address.getComment());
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
