/*
 * Turns a list of cBasicMenu entries into list rows, each showing the entry's title beside an icon
 * chosen from its type code. getView reuses a recycled row when the list passes one, reading its
 * widgets from a ViewHolder stored in the row's tag, and inflates a new row only when none is
 * given. The TYPE_ constants are the codes the switch maps to icons, so code that builds menu
 * entries uses them to pick an icon.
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

public class cBasicMenuAdapter extends ArrayAdapter<cBasicMenu> {

    /**
     * Type codes run from 0 through 12, and several share an icon: TYPE_UP_COST, the two codes
     * after it and TYPE_EXPRESS all show the same tenge image, and TYPE_DELETE and TYPE_CANCEL
     * share one.
     */
    public static final int TYPE_DELETE = 0;
    public static final int TYPE_ADD = 1;
    public static final int TYPE_SELECT = 2;
    public static final int TYPE_REFRESH = 3;
    public static final int TYPE_EXTEND = 4;
    public static final int TYPE_UP_COST = 5;
    public static final int TYPE_UP_COST_VILLAGE = 6;
    public static final int TYPE_UP_COST_ZAGOROD = 7;
    public static final int TYPE_EXPRESS = 8;
    public static final int TYPE_CANCEL = 9;
    public static final int TYPE_OUT_GOING = 10;
    public static final int TYPE_CALL_DRIVER=11;
    public static final int TYPE_SEND_REVIEW=12;


    private final Activity context;
    /**
     * getView reads items by position from this same list that the base adapter counts, so changes
     * to it show once the adapter is told the data changed.
     */
    private final ArrayList<cBasicMenu> BasicMenus;

    public cBasicMenuAdapter(Activity context, ArrayList<cBasicMenu> BasicMenus) {
        super(context, R.layout.i_basic_menu, BasicMenus);

        this.context = context;
        this.BasicMenus = BasicMenus;
    }

    /**
     * Each call sets both the title and the icon, so a recycled row never keeps the previous
     * item's image. A type code outside 0 to 12, say 20, falls to the default ok icon.
     */
    public View getView(int position, View view, ViewGroup parent) {

        cBasicMenu basicMenu = new cBasicMenu();

        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null parent the attach flag has no effect, so the row comes back unattached
            // and the list adds it itself.
            view = inflater.inflate(R.layout.i_basic_menu, null, true);
            holder = new ViewHolder();
            holder.tvBasicMenuTitle = (TextView) view.findViewById(R.id.tvBasicMenuTitle);
            holder.imgBasicMenuImage = (ImageView) view.findViewById(R.id.imgBasicMenuImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        basicMenu = BasicMenus.get(position);
        holder.tvBasicMenuTitle.setText(basicMenu.getTitle());
        switch (basicMenu.getType()){
            case TYPE_DELETE:holder.imgBasicMenuImage.setImageResource(R.drawable.cancel_br); break;
            case TYPE_ADD:holder.imgBasicMenuImage.setImageResource(R.drawable.plus_br); break;
            case TYPE_SELECT:holder.imgBasicMenuImage.setImageResource(R.drawable.ok_br); break;
            case TYPE_REFRESH:holder.imgBasicMenuImage.setImageResource(R.drawable.refresh_br); break;
            case TYPE_EXTEND:holder.imgBasicMenuImage.setImageResource(R.drawable.refresh_br); break;
            case TYPE_UP_COST:holder.imgBasicMenuImage.setImageResource(R.drawable.tenge_br); break;
            case TYPE_UP_COST_VILLAGE:holder.imgBasicMenuImage.setImageResource(R.drawable.tenge_br); break;
            case TYPE_UP_COST_ZAGOROD:holder.imgBasicMenuImage.setImageResource(R.drawable.tenge_br); break;
            case TYPE_EXPRESS:holder.imgBasicMenuImage.setImageResource(R.drawable.tenge_br); break;
            case TYPE_CANCEL:holder.imgBasicMenuImage.setImageResource(R.drawable.cancel_br); break;
            case TYPE_OUT_GOING:holder.imgBasicMenuImage.setImageResource(R.drawable.outgoing_br); break;
            case TYPE_CALL_DRIVER:holder.imgBasicMenuImage.setImageResource(R.drawable.phone_br); break;
            case TYPE_SEND_REVIEW:holder.imgBasicMenuImage.setImageResource(R.drawable.favorite_br); break;
            default:holder.imgBasicMenuImage.setImageResource(R.drawable.ok_br);
        }
        return view;
    }

    static class ViewHolder {
        public TextView tvBasicMenuTitle;
        public ImageView imgBasicMenuImage;
    }
}
