/*
 * Renders cCreditCard entries as list rows with a title and an icon picked from the entry's ID,
 * recycling rows through a ViewHolder kept in the view tag.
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

public class cCreditCardAdapter extends ArrayAdapter<cCreditCard> {
    private final Activity context;
    private final ArrayList<cCreditCard> cCreditCards;

    public cCreditCardAdapter(Activity context, ArrayList<cCreditCard> cCreditCards) {
        super(context, R.layout.i_credit_card, cCreditCards);

        this.context = context;
        this.cCreditCards = cCreditCards;
    }


    /**
     * The icon is set on every call, so a recycled row always shows the image for its current
     * entry.
     */
    public View getView(int position, View view, ViewGroup parent) {

        cCreditCard cCreditCard = new cCreditCard();

        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.i_credit_card, null, true);
            holder = new ViewHolder();
            holder.tvCreditCardTitle = (TextView) view.findViewById(R.id.tvCreditCardTitle);
            holder.imgCreditCardImage = (ImageView) view.findViewById(R.id.imgCreditCardImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        cCreditCard = cCreditCards.get(position);
        holder.tvCreditCardTitle.setText(cCreditCard.getTitle());
        // IDs -2, -1 and 0 each get their own icon, and every other ID, for example 7 or -5, gets
        // the generic credit card image, so only these three values are treated specially when
        // choosing the icon.
        switch (cCreditCard.getID()){
            case -2:holder.imgCreditCardImage.setImageResource(R.drawable.kaspi_br); break;
            case -1:holder.imgCreditCardImage.setImageResource(R.drawable.tenge_br); break;
            case 0:holder.imgCreditCardImage.setImageResource(R.drawable.plus_br); break;
            default:holder.imgCreditCardImage.setImageResource(R.drawable.credit_card_br);
        }
        return view;
    }

    static class ViewHolder {
        public TextView tvCreditCardTitle;
        public ImageView imgCreditCardImage;
    }
}
