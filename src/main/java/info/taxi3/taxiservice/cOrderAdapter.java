/*
 * Renders cOrder entries as rows showing pickup and destination addresses, cost with a tenge sign,
 * state name and date, recycling rows through a ViewHolder kept in the view tag. The state name's
 * text comes from the order's name field, while its colour depends only on the state kind.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class cOrderAdapter extends ArrayAdapter<cOrder> {
    private final Activity context;
    private final ArrayList<cOrder> cOrders;

    public cOrderAdapter(Activity context, ArrayList<cOrder> cOrders) {
        super(context, R.layout.i_client_order_item, cOrders);

        this.context = context;
        this.cOrders = cOrders;
    }

    public View getView(int position, View view, ViewGroup parent) {

        cOrder cOrderInfo = new cOrder();

        ViewHolder holder = null;
        // A null view means the list has no row to reuse, so one is inflated and its five text
        // views are looked up once and cached in the tag.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.i_client_order_item, null, true);
            holder = new ViewHolder();
            holder.tvOrderAddress = (TextView) view.findViewById(R.id.tvOrderAddress);
            holder.tvOrderAddressDest = (TextView) view.findViewById(R.id.tvOrderAddressDest);
            holder.tvOrderCost = (TextView) view.findViewById(R.id.tvOrderCost);
            holder.tvOrderStateName = (TextView) view.findViewById(R.id.tvOrderStateName);
            holder.tvOrderDate = (TextView) view.findViewById(R.id.tvOrderDate);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        cOrderInfo = cOrders.get(position);
        holder.tvOrderAddress.setText(cOrderInfo.getAddress());
        holder.tvOrderAddressDest.setText(cOrderInfo.getAddressdest());
        // The cost gets a space and the tenge sign appended, so a cost of 1200 shows as "1200 ₸";
        // a null cost throws here.
        holder.tvOrderCost.setText(cOrderInfo.getCostOrder().toString() + " ₸");
        holder.tvOrderStateName.setText(cOrderInfo.getNameState());
        holder.tvOrderDate.setText(cOrderInfo.getOrderDate());

        // A switch on a String needs a non-null kind. Aborted and cancelled show red, finished
        // shows green, and driver_assigned, car_at_place and client_inside show the dark colour.
        // Any other kind shows dark grey. Every branch sets a colour, so a recycled row never
        // keeps the previous order's colour.
        switch (cOrderInfo.getStateKind()){
            case "aborted" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.RedColor));
            } break;
            case "cancelled" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.RedColor));
            } break;
            case "finished" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.GreenColor));
            } break;
            case "driver_assigned" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.ETDarkColor));
            } break;
            case "car_at_place" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.ETDarkColor));
            } break;
            case "client_inside" : {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.ETDarkColor));
            } break;
            default: {
                holder.tvOrderStateName.setTextColor(context.getResources().getColor(R.color.DarkGreyColor));
            }
        }

        return view;
    }

    static class ViewHolder {
        public TextView tvOrderAddress;
        public TextView tvOrderAddressDest;
        public TextView tvOrderCost;
        public TextView tvOrderStateName;
        public TextView tvOrderDate;
    }
}
