/*
 * The list is built in code: one padded TextView row per PLAYERS entry, labelled by the TITLES
 * entry at the same index. Tapping a row starts that activity. PLAYERS and TITLES are parallel
 * arrays, so both must keep the same length and order.
 */
package com.Jalbetro.bestsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: lists the four player screens by their titles, laid out by
 * ColumnGridLayoutManager, and opens the one tapped. R.array.activity_000_classes names this
 * class, so a player's Up returns here.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * getItemCount uses this array's length, and TITLES is read at the same positions.
	 */
	static final Class<?>[] PLAYERS = {
			Audioplayer_1588985122_8119dc8bdd.class,
			Audioplayer_1588986662_f7f769d1ef.class,
			Audioplayer_1588988106_fc4b172214.class,
			Audioplayer_1588989520_79f893ebcc.class };

	static final int[] TITLES = {
			R.string.Audioplayer_1588985122_8119dc8bdd_activity_title,
			R.string.Audioplayer_1588986662_f7f769d1ef_activity_title,
			R.string.Audioplayer_1588988106_fc4b172214_activity_title,
			R.string.Audioplayer_1588989520_79f893ebcc_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setTextSize(20);
				row.setPadding(32, 32, 32, 32);
				// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
				// row.
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				((TextView) holder.itemView).setText(TITLES[position]);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is captured at bind time. The list never changes, so it
						// stays this row's index into PLAYERS.
						startActivity(new Intent(MainActivity.this, PLAYERS[position]));
					}
				});
			}

			@Override
			public int getItemCount() { return PLAYERS.length; }
		});
		setContentView(list);
	}
}
