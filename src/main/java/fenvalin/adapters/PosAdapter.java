/*
 * Backs a list view with one row per Pos from the list given to the constructor. Each row shows
 * the name, the address joined with the city, and an arrow glyph from the bundled icon font. A
 * checked-over-total cabinet count is also shown when BEHandler reports that the network is
 * available. The count's colour is green when every cabinet is checked and black otherwise.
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
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

public class PosAdapter extends BaseAdapter {

    Context context;
    List<Pos> posArray;
    /**
     * Static and shared by all instances; each constructor call replaces it with an inflater built
     * from that instance's context.
     */
    private static LayoutInflater inflater = null;

    public PosAdapter(Context mainActivity, List<Pos> poses) {

        context = mainActivity;

        posArray = poses;

        inflater = (LayoutInflater) context

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



    }



    @Override

    public int getCount() {

        return posArray.size();

    }



    @Override

    public Object getItem(int position) {

        return posArray.get(position);

    }



    @Override

    public long getItemId(int position) {

        // The position doubles as the row ID, so IDs shift if the list changes order.
        return position;

    }



    @Override

    public View getView(int position, View convertView, ViewGroup parent) {



        View vi = convertView;

        if (vi == null) {

            // Inflated only when no recycled row is offered; a reused row has its name, address,
            // count and arrow rewritten below.
            vi = inflater.inflate(R.layout.pos_item_list, null);

        }


        TextView posNameTv = (TextView) vi.findViewById(R.id.pos_name);

        posNameTv.setText(posArray.get(position).getNume());


        TextView posAdresaTv = (TextView) vi.findViewById(R.id.pos_adresa);

        // Two fields are joined with a comma and a space, so an address "A" in city "B" shows as
        // "A, B".
        posAdresaTv.setText(posArray.get(position).getAdresa() + ", " + posArray.get(position).getOras());

        TextView posNumarLazi = (TextView) vi.findViewById(R.id.pos_numar_lazi);

        // Checked/total cabinet counts are only shown when online
        if (BEHandler.getInstance().isNetworkAvailable()){
            posNumarLazi.setVisibility(View.VISIBLE);
            // Verified count over total, so 3 verified of 5 gives "3/5" in black, and 5 of 5 gives
            // "5/5" in green.
            posNumarLazi.setText(posArray.get(position).getTotalLaziVerificate() + "/" +  posArray.get(position).getTotalLazi());
            // Green when every cabinet is checked, black otherwise, so a recycled row never keeps
            // a previous item's colour. A total of 0 is excluded so that 0/0 does not count as
            // complete.
            if (posArray.get(position).getTotalLaziVerificate() == posArray.get(position).getTotalLazi() && posArray.get(position).getTotalLazi() != 0) {
                posNumarLazi.setTextColor(Color.parseColor("#008000"));
            } else {
                posNumarLazi.setTextColor(Color.parseColor("#000000"));
            }
        } else {
            // GONE rather than INVISIBLE, so the count takes no space when offline; the branch
            // above makes a recycled row visible again.
            posNumarLazi.setVisibility(View.GONE);
        }



        TextView arrowTv = (TextView) vi.findViewById(R.id.pos_arrow);
        // The arrow uses the same icon font asset as the cabinet rows; only the glyph code differs
        // between them.
        Typeface font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");
        arrowTv.setTypeface(font);
        arrowTv.setText("\ue830");

        return vi;

    }
}
