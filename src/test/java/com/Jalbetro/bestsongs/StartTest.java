/*
 * Starts the launcher activity under Robolectric and lays its window out at a fixed 480×800. It
 * then saves a PNG screenshot and the visible texts under target/start, and checks that every
 * title in MainActivity.TITLES appears in those texts. Tapping the third row must start the
 * Audioplayer_1588988106_fc4b172214 screen. Finally, the grid must report the same span count
 * after each of two detach-and-reattach cycles.
 */
package com.Jalbetro.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the launcher under Robolectric, writes its screenshot and texts, opens a player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherListsThePlayersAndOpensTheOneTapped() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		// Exact specs plus the layout call give every view a size; without them the draw below
		// would paint zero-size views.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		File dir = new File("target/start");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "launcher.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileWriter out = new FileWriter(new File(dir, "launcher.txt"))) {
			out.write(texts.toString());
		}
		// TITLES holds string resource ids, resolved here so the check compares displayed text.
		for (int title : MainActivity.TITLES)
			assertTrue(texts.toString().contains(activity.getString(title)));

		// Relies on the list being the first child of the content frame.
		RecyclerView recycler = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Adapter position 2 must already be laid out, or no holder is returned and this throws.
		recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
		// Robolectric records the intent rather than launching the screen, so only its target
		// class is checked.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Audioplayer_1588988106_fc4b172214.class.getName(), started.getComponent().getClassName());

		// taken off the screen and put back at the same width, the grid keeps its columns
		ViewGroup content = (ViewGroup) recycler.getParent();
		int[] columns = new int[2];
		for (int i = 0; i < 2; i++) {
			content.removeView(recycler);
			content.addView(recycler);
			columns[i] = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
		}
		assertEquals(columns[0], columns[1]);
	}

	/**
	 * Depth-first walk that drops a non-visible view together with its whole subtree and appends
	 * each non-empty TextView's text (buttons included) on its own line.
	 */
	static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
