/*
 * Purchase settings screen. Clicking the entry "kaeufe" asks Billing for the details of two
 * products and shows them in a dialog list. Picking one runs the purchase and, only when Billing
 * reports success, sets the matching stored flag through MyPreferences.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.PurchaseItemsListAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.PurchaseListItem;
import de.zalrevex.stubs.Billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registrierung und Käufe: listet die Produkte des App-Stores; erst ein bezahlter Kauf schaltet frei.
 */
public class MyPreferences_reg extends MyPreferences_base {

	private static final String	SKU_WEBASTO		= "webasto";
	private static final String	SKU_SECURITY	= "security";

	private MyPreferences_reg	ctx;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_reg);
		ctx=this;

		findPreference("kaeufe").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				final ArrayList<PurchaseListItem> items=new ArrayList<PurchaseListItem>();
				// Each detail row is read by position as sku, title, text and price, so a row
				// needs at least four fields.
				List<String[]> details=Billing.get().getSkuDetails(Arrays.asList(SKU_WEBASTO, SKU_SECURITY));
				for(String[] d : details){
					PurchaseListItem itm=new PurchaseListItem();
					itm.sku=d[0];
					itm.title=d[1];
					itm.text=d[2];
					itm.preis=d[3];
					items.add(itm);
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.title_kaeufe));
				builder.setIcon(R.drawable.icon);
				builder.setAdapter(new PurchaseItemsListAdapter(getLayoutInflater(), items), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						// items is final so the click handler can map the tapped row back to its
						// SKU.
						String sku=items.get(which).sku;
						// The flag follows the SKU; only the two known SKUs set one, and a failed
						// purchase sets none.
						if(Billing.get().purchase(sku)){
							if(sku.equals(SKU_WEBASTO)){
								MyPreferences.setWebastoBuy(ctx, true);
							}else if(sku.equals(SKU_SECURITY)){
								MyPreferences.setSecurityBuy(ctx, true);
							}
							Toast.makeText(ctx, getString(R.string.toast_ok_kauf), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(ctx, getString(R.string.toast_error_kauf), Toast.LENGTH_LONG).show();
						}
					}
				});
				// Close only dismisses the dialog; nothing is bought without tapping a row.
				builder.setNegativeButton(getString(R.string.btn_close), null);
				builder.create().show();
				return true;
			}
		});
	}
}
