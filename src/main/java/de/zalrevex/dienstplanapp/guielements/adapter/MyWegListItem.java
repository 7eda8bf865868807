/*
 * Builds a vertical row describing one trip: a large date line, blue from and to address lines,
 * and a green line with the distance and, when a reason code is given, that code. The constructor
 * stores the raw values in public fields, then builds, styles and attaches all child views in
 * display order. A single click listener is attached to the row and to every text view, so a tap
 * anywhere on the row shows a toast for the stored reason code.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWegListItem extends LinearLayout {

    private Context ctx;
    private LinearLayout linFromTo;
    private LinearLayout linInfos;
    /**
     * Public copies of the constructor arguments; starttravel is a millisecond time, as passed to
     * Date below.
     */
    public long mstarttravel;
    public String mtoAdress;
    public String mfromAdress;
    public double mkilometers;
    public int mreason;
    private TextView mTxtDate;
    private TextView mTxtFrom;
    private TextView mTxtTo;
    private TextView mTxtKM;
    private TextView mTxtReason;

    public MyWegListItem(Context context, long starttravel,
                         String toAdr, String fromAdr, double km, int reason) {
        super(context);

        ctx = context;

        // The padding is 5 pixels on each side.
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(5, 5, 5, 5);

        mstarttravel = starttravel;
        mtoAdress = toAdr;
        mfromAdress = fromAdr;
        mkilometers = km;
        mreason = reason;

        linFromTo = new LinearLayout(context);
        linFromTo.setOrientation(LinearLayout.VERTICAL);
        linInfos = new LinearLayout(context);
        linInfos.setOrientation(LinearLayout.HORIZONTAL);

        mTxtDate = new TextView(context);
        mTxtFrom = new TextView(context);
        mTxtTo = new TextView(context);
        mTxtKM = new TextView(context);
        mTxtReason = new TextView(context);

        // The date uses the dd.MM.yyyy pattern on the millisecond start time; the time of day is
        // not shown.
        SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
        mTxtDate.setText(dt.format(new Date(starttravel)));
        mTxtDate.setTextSize(20);
        mTxtDate.setTextColor(Color.BLACK);

        addView(mTxtDate);

        mTxtFrom.setText("Von: " + fromAdr);
        mTxtTo.setText("Nach: " + toAdr);

        mTxtFrom.setTextSize(14);
        mTxtTo.setTextSize(14);

        mTxtFrom.setTextColor(Color.BLUE);
        mTxtTo.setTextColor(Color.BLUE);

        linFromTo.addView(mTxtFrom);
        linFromTo.addView(mTxtTo);

        // String.valueOf on a double always gives at least one decimal place, e.g. 12 shows as
        // "12.0 km" and 3.25 as "3.25 km".
        mTxtKM.setText("Entfernung: " + String.valueOf(km) + " km");
        // A negative reason means there is no reason to show: the text is not set and, below, the
        // view is not added to the info line.
        if (reason >= 0)
            mTxtReason.setText("  -  GRUND: " + String.valueOf(reason));

        mTxtKM.setTextSize(14);
        mTxtReason.setTextSize(14);

        mTxtKM.setTextColor(Color.GREEN);
        mTxtReason.setTextColor(Color.GREEN);

        linInfos.addView(mTxtKM);
        // Uses the same reason >= 0 guard as above, so the reason view joins the layout only when
        // it has text.
        if (reason >= 0)
            linInfos.addView(mTxtReason);

        addView(linFromTo);
        addView(linInfos);

        // A single listener is shared by the row and all its text views. It reads the mreason
        // field at click time, so a later change to that public field changes which toast appears.
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {
                // Codes 1 through 13 each show a long toast naming that code; 0, negative numbers
                // and anything above 13 show nothing.
                switch (mreason) {
                    case 1:
                        Toast.makeText(ctx, "Grund: 1", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 2:
                        Toast.makeText(ctx, "Grund: 2", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 3:
                        Toast.makeText(ctx, "Grund: 3", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 4:
                        Toast.makeText(ctx, "Grund: 4", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 5:
                        Toast.makeText(ctx, "Grund: 5", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 6:
                        Toast.makeText(ctx, "Grund: 6", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 7:
                        Toast.makeText(ctx, "Grund: 7", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 8:
                        Toast.makeText(ctx, "Grund: 8", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 9:
                        Toast.makeText(ctx, "Grund: 9", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 10:
                        Toast.makeText(ctx, "Grund: 10", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 11:
                        Toast.makeText(ctx, "Grund: 11", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 12:
                        Toast.makeText(ctx, "Grund: 12", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 13:
                        Toast.makeText(ctx, "Grund: 13", Toast.LENGTH_LONG)
                                .show();
                        break;
                    default:
                        break;
                }
            }
        };

        // Setting a listener makes each TextView clickable, so it handles taps on itself. Giving
        // all of them the same listener keeps the response the same wherever the row is tapped.
        setOnClickListener(onClick);
        mTxtDate.setOnClickListener(onClick);
        mTxtFrom.setOnClickListener(onClick);
        mTxtTo.setOnClickListener(onClick);
        mTxtKM.setOnClickListener(onClick);
        // The reason view gets the listener even when it was never added to the layout.
        mTxtReason.setOnClickListener(onClick);

    }
}
