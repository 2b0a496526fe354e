package com.fenriro.suzzle;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Classe per la gestione dei pulsanti di una griglia
 *
 */
public class GridNumberAdapter extends BaseAdapter {

	public static String TAG = "GridNumberAdapter" ;
	
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context context ;
	private String[] numbers ;
	/**
	 * Must have at least as many entries as numbers, since getCount follows numbers alone.
	 */
	private String[] bonuses ;
	/**
	 * -1 means there is no start cell, so every number uses the normal colour.
	 */
	private int position_partenza = -1 ;

	/**
	 * Costruttore con Context generico
	 * @param c
	 */
	public GridNumberAdapter(Context c) {
		this.context = c ;
	}
	
	/**
	 * Costruttore con altri parametri in input 
	 * @param c Contesto grafico
	 * @param numbers Numeri da applicare ai pulsanti della griglia
	 * @param bonuses Bonus da applicare ai pulsanti della griglia
	 */
	public GridNumberAdapter(Context c, String[] numbers, String[] bonuses) {
		this.context = c ;
		this.numbers = numbers ;
		this.bonuses = bonuses ;
	}
	
	/**
	 * Permette di cambiare i numeri e i bonus da applicare ai pulsanti
	 * @param numbers Numeri
	 * @param bonuses Bonus
	 */
	public void setNumbers(String[] numbers, String[] bonuses) {
		// Does not call notifyDataSetChanged. The caller has to refresh the grid.
		this.numbers = numbers ;
		this.bonuses = bonuses ;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View old_view, ViewGroup parent) {		
		// Controllo per vedere se posso riciclare qualche oggetto
		View row = old_view ;
		RecordHolder holder = null ;		
		// New rows store a RecordHolder as their tag, and recycled rows reuse it. That is why the
		// text, background, bonus type and colour are set again on every call.
		if (row==null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater() ;
			// Inflate il layout del pulsante
			row = inflater.inflate(R.layout.gridbutton, parent, false) ;
			holder = new RecordHolder() ;
			holder.imgButton = (ImageView) row.findViewById(R.id.icon_grid_button) ;
			holder.textButton = (TextView) row.findViewById(R.id.txt_grid_number) ;
			row.setTag(holder) ;
		}
		else
			holder = (RecordHolder) old_view.getTag() ;

		// Imposta il valore da visualizzare con il pulsante
		holder.textButton.setText(numbers[position]) ;
		// Cerca l'ImageView corretta a seconda del tipo di bonus
		if (bonuses[position]!=null && !bonuses[position].equals("")) {
			if (bonuses[position].equals(Utility.OPERAND_DN)) {
				holder.imgButton.setBackgroundResource(R.drawable.imageview_gridbutton_dn_background) ;
				holder.bonusType = Utility.OPERAND_DN ;
			}
			if (bonuses[position].equals(Utility.OPERAND_TN)) {
				holder.imgButton.setBackgroundResource(R.drawable.imageview_gridbutton_tn_background) ;
				holder.bonusType = Utility.OPERAND_TN ;
			}
			if (bonuses[position].equals(Utility.OPERAND_DS)) {
				holder.imgButton.setBackgroundResource(R.drawable.imageview_gridbutton_ds_background) ;
				holder.bonusType = Utility.OPERAND_DS ;
			}		
			if (bonuses[position].equals(Utility.OPERAND_TS)) {
				holder.imgButton.setBackgroundResource(R.drawable.imageview_gridbutton_ts_background) ;
				holder.bonusType = Utility.OPERAND_TS ;
			}	
		}
		else {
			holder.imgButton.setBackgroundResource(R.drawable.imageview_gridbutton_background) ;
			holder.bonusType = Utility.NO_BONUS ;
		}
		// Cambio il colore del numero se si tratta della cifra di partenza
		if (position_partenza!=-1)
			if (position==position_partenza)
				holder.textButton.setTextColor(context.getResources().getColorStateList(R.color.textview_gridbutton_startcell_foreground)) ;
			else
				holder.textButton.setTextColor(context.getResources().getColorStateList(R.color.textview_gridbutton_foreground)) ;
		else
			holder.textButton.setTextColor(context.getResources().getColorStateList(R.color.textview_gridbutton_foreground)) ;
		// Modifico le dimensioni del font in dp
		switch (numbers.length) {
			// 9, 16 and 25 cells are the 3x3, 4x4 and 5x5 grids. Other lengths keep the current
			// text size.
			case 9: holder.textButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40) ; break ;
			case 16: holder.textButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40) ; break ;
			case 25: holder.textButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30) ; break ;
		}
		return row ;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return numbers==null? 0 : numbers.length ;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// No item objects or stable ids are exposed.
		return null ;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0 ;
	}
	
	/**
	 * Imposta la posizione della cifra di partenza, mostrata con un colore diverso
	 * @param posizione
	 */
	public void setPosizioneCifraPartenza(int posizione) {
		position_partenza = posizione ;		
	}

	/**
	 * Holds the views of one grid cell and the bonus code last applied to it.
	 */
	public static class RecordHolder {
		public ImageView imgButton ;
		public TextView textButton ;
		public String bonusType ;
	}

}
