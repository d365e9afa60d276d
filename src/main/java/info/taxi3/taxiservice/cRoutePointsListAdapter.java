/*
 * Builds list rows for a route's cRoutePoints, each with a direction icon, a name line, a detail
 * line and optional delete and add buttons. Row text comes from the point's type, the icon and
 * hints from its direction, and button visibility from its show flags. Button taps are not handled
 * here: they go with the row position to the listener set through setCustomButtonListner, if there
 * is one.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class cRoutePointsListAdapter extends ArrayAdapter<cRoutePoints> {

    CountDownTimer myTimer;
    private final Activity context;
    private final ArrayList<cRoutePoints> routePoints;

    /**
     * Callback for the row buttons. act is "DEL" or "ADD", and position is the row's index in the
     * list.
     */
    public interface customButtonListener {
        void onButtonClickListner(String act, int position);
    }

    customButtonListener customListner;

    public void setCustomButtonListner(customButtonListener listener) {
        this.customListner = listener;
    }

    public cRoutePointsListAdapter(Activity context, ArrayList<cRoutePoints> routePoints) {
        super(context, R.layout.i_route_points, routePoints);
        this.context = context;
        this.routePoints = routePoints;
    }

    /**
     * Cached views of one row, stored in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView imgAddress;
        public TextView tvName;
        public TextView tvComment;
        public ImageButton btnDel;
        public ImageButton btnAdd;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        cRoutePoints cRoutePoint;
        View rowView = view;
        ViewHolder viewHolder;
        // A null view means there is nothing to recycle, so a row is inflated and its holder
        // built. Otherwise the holder is read back from the tag.
        if (rowView == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.i_route_points, null, true);
            //configure view holder
            viewHolder = new ViewHolder();
            viewHolder.imgAddress =  (ImageView) rowView.findViewById(R.id.imgAddress);
            viewHolder.tvName =  (TextView) rowView.findViewById(R.id.tvName);
            viewHolder.tvComment = (TextView) rowView.findViewById(R.id.tvComment);
            viewHolder.btnDel =  (ImageButton) rowView.findViewById(R.id.btnDel);
            viewHolder.btnAdd =  (ImageButton) rowView.findViewById(R.id.btnAdd);
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        //fill data
        cRoutePoint = routePoints.get(position);

        // A street shows its street name with house and entrance below it. A point shows its name
        // with getAddress below it. The literal type "null" shows the name and comment.
        switch (cRoutePoint.getType()){
            case "street":
                viewHolder.tvName.setText(cRoutePoint.getStreet());
                viewHolder.tvComment.setText(cRoutePoint.getHousePorch());
                break;
            case "point":
                viewHolder.tvName.setText(cRoutePoint.getName());
                viewHolder.tvComment.setText(cRoutePoint.getAddress());
                break;
            case "null":
                viewHolder.tvName.setText(cRoutePoint.getName());
                viewHolder.tvComment.setText(cRoutePoint.getComment());
                break;
        }

        // Listeners are reattached on every call because a recycled row must report the position
        // it now shows. position is final so the anonymous class can capture it.
        viewHolder.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // With no listener set, a tap does nothing.
             if (customListner != null) {
                    customListner.onButtonClickListner("DEL", position);
              }
            }
        });

        viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListner != null) {
                    customListner.onButtonClickListner("ADD", position);
               }
            }
        });

        // All three stop directions share the same icon and hints; only the direction string
        // differs.
        switch (cRoutePoint.getDirection()){
            case "FROM":
                viewHolder.imgAddress.setImageResource(R.drawable.arrow_from_br);
                viewHolder.tvName.setHint(R.string.address_from);
                viewHolder.tvComment.setHint(R.string.address_from_comment);
                break;
            case "TO":
                viewHolder.imgAddress.setImageResource(R.drawable.arrow_to_br);
                viewHolder.tvName.setHint(R.string.address_to);
                viewHolder.tvComment.setHint(R.string.address_to_comment);
                break;
            case "STOP1":
                viewHolder.imgAddress.setImageResource(R.drawable.stop_br);
                viewHolder.tvName.setHint(R.string.address_stop);
                viewHolder.tvComment.setHint(R.string.address_stop_comment);
                break;
            case "STOP2":
                viewHolder.imgAddress.setImageResource(R.drawable.stop_br);
                viewHolder.tvName.setHint(R.string.address_stop);
                viewHolder.tvComment.setHint(R.string.address_stop_comment);
                break;
            case "STOP3":
                viewHolder.imgAddress.setImageResource(R.drawable.stop_br);
                viewHolder.tvName.setHint(R.string.address_stop);
                viewHolder.tvComment.setHint(R.string.address_stop_comment);
                break;
        }

        // Visibility is set both ways each time because a recycled row may carry the previous
        // item's state. GONE also removes the button's space from the layout.
        if (cRoutePoint.getShowDel()) {viewHolder.btnDel.setVisibility (View.VISIBLE);} else{viewHolder.btnDel.setVisibility(View.GONE);}
        if (cRoutePoint.getShowAdd()) {viewHolder.btnAdd.setVisibility (View.VISIBLE);} else{viewHolder.btnAdd.setVisibility(View.GONE);}

        return rowView;
    };

}
