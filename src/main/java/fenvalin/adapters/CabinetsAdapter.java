/*
 * Backs a list view with one row per Cabinet, reading straight from the list handed to the
 * constructor. getView either reuses or inflates a row, then writes the model text with an
 * optional series suffix. It shows a glyph from the bundled icon font only for checked cabinets
 * and gives all three text views one colour chosen from the checked and not-exists flags.
 */
package fenvalin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import fenvalin.R;
import fenvalin.model.Cabinet;

/**
 * Custom CabinetsAdapter class used to package raw data received from the backend into list items
 */
public class CabinetsAdapter extends BaseAdapter {
    Context context;
    List<Cabinet> cabinetsArray;
    /**
     * Static, so all instances share it, and each constructor call replaces it with an inflater
     * from that instance's context.
     */
    private static LayoutInflater inflater = null;

    public CabinetsAdapter(Context mainActivity, List<Cabinet> cabinets) {

        context = mainActivity;

        cabinetsArray = cabinets;

        inflater = (LayoutInflater) context

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



    }



    @Override

    public int getCount() {

        return cabinetsArray.size();

    }



    @Override

    public Object getItem(int position) {

        return cabinetsArray.get(position);

    }



    @Override

    public long getItemId(int position) {

        // The ID is just the position, so it does not follow a cabinet if the list is reordered.
        return position;

    }



    @Override

    public View getView(int position, View convertView, ViewGroup parent) {



        View vi = convertView;

        if (vi == null) {

            // A new row is inflated only when no recycled row is offered; every field below is
            // then rewritten, so a reused row keeps nothing from an earlier cabinet.
            vi = inflater.inflate(R.layout.product_item_list, null);

        }

        TextView productTv = (TextView) vi.findViewById(R.id.product_name);
        Cabinet lada = cabinetsArray.get(position);
        String text = lada.getModelString();
        // The suffix is added only when the series ID is nonzero and its text is neither null nor
        // the literal "null": model "A" with series "B" shows "A - B", otherwise just "A".
        if (lada.getSerieNouaID() != 0 && lada.getSerieNouaString() != null && !lada.getSerieNouaString().equals("null")) {
            text = text + " - " +lada.getSerieNouaString();
        }
        productTv.setText(text);


        TextView checkTv = (TextView) vi.findViewById(R.id.product_check);

        Typeface checkFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");

        checkTv.setTypeface(checkFont);

        checkTv.setText("\ue809");
        // Both branches set visibility because a recycled row may come from a cabinet in the other
        // state.
        if (!lada.getWasChecked()) {
            checkTv.setVisibility(View.GONE);
        } else {
            checkTv.setVisibility(View.VISIBLE);
        }

        TextView arrowTv = (TextView) vi.findViewById(R.id.product_arrow);
        Typeface font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");
        arrowTv.setTypeface(font);
        arrowTv.setText("\ue830");

        // Text color reflects the checked / not-existing state of the cabinet
        Integer textColor = Color.parseColor("#000000");

        // At most one of these three checks matches, so unchecked and existing keeps the black
        // default.
        if (lada.getWasChecked() && !lada.getNotExists()) {
            textColor = Color.parseColor("#008000");
        }
        if (lada.getWasChecked() && lada.getNotExists()) {
            textColor = Color.parseColor("#D3D3D3");
        }
        if (!lada.getWasChecked() && lada.getNotExists()) {
            textColor = Color.parseColor("#707070");
        }
        productTv.setTextColor(textColor);
        checkTv.setTextColor(textColor);
        arrowTv.setTextColor(textColor);

        return vi;

    }
}
