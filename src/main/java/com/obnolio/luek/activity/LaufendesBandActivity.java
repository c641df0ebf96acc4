/*
 * Runs a memory game: a task picture is cut into tiles, a random subset slides one at a time
 * across a conveyor background, and the player then marks which tiles from a larger grid they saw.
 * onCreate checks storage, the "path" extra and the task's info.json before inflating the layout.
 * The round itself is built in onWindowFocusChanged because it needs the layout's measured size.
 * From there control runs through chained callbacks: loadTiles and showLaufband set up the start
 * screen, the Start button calls startLaufband, the last tile's exit animation triggers
 * showSolution, its fade-in triggers animateTilesInSolution, taps go to tileTouched, and the
 * Kontrollieren button scores the marks in OnClick. The tile lists, the mark counter and the
 * layout size are shared fields that each step takes over from the one before.
 */
package com.obnolio.luek.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Property;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.view.AMButton;
import com.obnolio.luek.view.AMButtonOnClickListener;
import com.obnolio.luek.view.BandElement;

import java.util.LinkedList;
import java.util.ListIterator;

import luek.yins.updater.support.Config;

/**
 * Activity für den LaufendesBand Controller.
 * 
 */
public class LaufendesBandActivity extends SoundPoolActivity implements
		AMButtonOnClickListener {
	/**
	 * Task metadata parsed from info.json; it supplies the grid size, tile counts, speed and
	 * title, and must report controller type 4.
	 */
	private Info jsonInfo = null;
	private RelativeLayout laufendesbandLayout;
	private AMButton startButton;
	private AMButton correctAmButton;
	/**
	 * Arrival animators of the current round, kept so that a focus loss can cancel them; the list
	 * is recreated on every focus gain.
	 */
	private LinkedList<ObjectAnimator> animations;
	/**
	 * One ImageView per grid cell of the task picture, in the order cutAll returns the bitmaps.
	 */
	private LinkedList<View> tilesAll;
	/**
	 * Tiles that actually ride the band; they are drawn from tilesSolution, so every shown tile is
	 * also one of the answer choices.
	 */
	private LinkedList<View> tilesShow;
	/**
	 * Answer choices: getTilesCountSuche distinct tiles from tilesAll, laid out as a grid after
	 * the band run.
	 */
	private LinkedList<View> tilesSolution;
	/**
	 * Current marks, each pairing a tapped solution tile with its "seen" icon so the icon can be
	 * removed again.
	 */
	private LinkedList<BandElement> tilesClicked;
	/**
	 * Kept equal to tilesClicked.size() and capped at getTilesCountLaufband by tileTouched.
	 */
	private int tilesClickedCounter;
	private TextView tilesClickedInfo;
	/**
	 * Layout size captured on focus gain; the positions and sizes below are fractions of these
	 * values.
	 */
	private int width;
	private int height;
	private ImageView background;
	/**
	 * Task directory from the "path" extra, used to build file paths and to return to the menu.
	 */
	private String relPath;
	private String soundLaufbandSoGehts, soundWelcheDingeHastDuGesehen,
			soundWusch, soundKlicksoundA, soundBelohnung0Sterne,
			soundBelohnung2Sterne, soundBelohnung4Sterne,
			soundBelohnung5Sterne;
	/**
	 * False while the window lacks focus; checked before the band hands over to the solution
	 * screen.
	 */
	private Boolean hasFocus;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obnolio.luek.activity.SoundPoolActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Is SD Card available?
		 */
		if (sdReady == false) {
			// Each failure path closes this activity and opens an error screen carrying this class
			// name; the return skips the rest of the setup.
			this.finish();
			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_sd, this.getClass().getName() + "\n");
			return;
		}
		/*
		 * Was all data given?
		 */
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			this.finish();
			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_callparammissing, this.getClass().getName()
							+ "\n");
			return;
		} else if (!extras.containsKey("path")) {
			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_callparammissing, this.getClass().getName()
							+ "\n");
			this.finish();
			return;
		}
		/*
		 * Try to load the info.json file and check contents, then show GUI
		 */
		relPath = extras.getString("path");
		// The info file is read from STORAGE_ROOT plus the hashed local path of
		// tasks/<path>/info.json.
		jsonInfo = new Info(Config.STORAGE_ROOT
				+ helper.hashForLocalPath("tasks/" + extras.getString("path")
						+ "/info.json"));
		// Only controller type 4 is accepted; an empty file or any other type gets the
		// inconsistent-parameters error.
		if (jsonInfo.isEmpty() || jsonInfo.getControllerType() != 4) {
			/*
			 * Empty info.json or false controller type -- cancel!
			 */
			ActivityHelper.fireErrorIntent(this, R.string.err_title,
					R.string.err_callparaminconsistent, this.getClass()
							.getName() + "\n");
			this.finish();
			return;
		} else {
			/*
			 * Everything ok
			 */
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setTitle(jsonInfo.getTitle());
			this.setContentView(R.layout.laufendesband);
			laufendesbandLayout = (RelativeLayout) findViewById(R.id.laufendesbandLayout);
			this.shapeHeader(this, this.relPath, jsonInfo, true, null);
			LayoutParams margin = (LayoutParams) laufendesbandLayout
					.getLayoutParams();
			// Pushes the game area down by a tenth of the display height, e.g. 128 px on a 1280 px
			// display.
			margin.topMargin = (int) (((double) displayHeight) * 0.1);
			// With clipping off, tiles and the result figure stay visible while they start at x =
			// width or slide out to negative x.
			laufendesbandLayout.setClipChildren(false);
			laufendesbandLayout.setClipToPadding(false);
			// Sound keys are relative names passed to playSound.
			soundLaufbandSoGehts = "sounds/controller_sounds/Laufband_SoGehts";
			soundWelcheDingeHastDuGesehen = "sounds/controller_sounds/Laufband_WelcheDingeHastDuGesehen";
			soundWusch = "sounds/controller_sounds/Laufband_Wusch";
			soundKlicksoundA = "sounds/controller_sounds/Klicksound_A";
			soundBelohnung0Sterne = "sounds/controller_sounds/Belohnung_0Sterne";
			soundBelohnung2Sterne = "sounds/controller_sounds/Belohnung_2Sterne";
			soundBelohnung4Sterne = "sounds/controller_sounds/Belohnung_4Sterne";
			soundBelohnung5Sterne = "sounds/controller_sounds/Belohnung_5Sterne";

			setAnimationDurationScale();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leads to this task's menu screen rather than the previous activity, then closes the
		// game.
		ActivityHelper.fireMenuIntent(relPath, this, true, helper);
		this.finish();
	}

	/*
	 * Layout sizes are only known once the window has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasfocus) {
		super.onWindowFocusChanged(hasfocus);
		// Each focus gain starts a fresh round: counter reset, new animator list, new size, new
		// tile selection.
		if (hasfocus) {
			hasFocus = true;
			tilesClickedCounter = 0;
			animations = new LinkedList<ObjectAnimator>();
			width = laufendesbandLayout.getWidth();
			height = laufendesbandLayout.getHeight();
			// A round rebuilt after a focus loss replaces the old round's views.
			laufendesbandLayout.removeAllViews();
			loadTiles();
			showLaufband();
		} else {
			hasFocus = false;
			// Only arrival animators are in this list. Cancelling an animator also delivers
			// onAnimationEnd, which starts that tile's exit slide; the hasFocus check in the exit
			// listener keeps the last exit from opening the solution while focus is lost.
			for (ListIterator<ObjectAnimator> itA = animations.listIterator(); itA
					.hasNext();) {
				itA.next().cancel();
			}
		}
	}

	/**
	 * Builds the three tile lists for a round; jsonInfo must already be loaded, since the grid
	 * size and counts come from it.
	 */
	private void loadTiles() {
		/*
		 * Load the scene
		 */
		tilesAll = new LinkedList<View>();
		tilesSolution = new LinkedList<View>();
		tilesShow = new LinkedList<View>();
		tilesClicked = new LinkedList<BandElement>();
		Bitmap loadedBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(
				Config.STORAGE_ROOT
						+ helper.hashForLocalPath("tasks/" + relPath
								+ "aufgabe.png"));
		// The task picture is decoded once and cut into getColumns() × getRows() bitmaps.
		Bitmap[] tiles = BitmapHelper.cutAll(loadedBitmap,
				jsonInfo.getColumns(), jsonInfo.getRows());
		// e.g. 4 columns × 3 rows gives 12 tiles, so tiles[0] to tiles[11] are wrapped.
		int tileCount = jsonInfo.getColumns() * jsonInfo.getRows();
		/*
		 * Generate images and add them to tilesAll
		 */
		for (int i = 0; i < tileCount; i++) {
			ImageView tile = new ImageView(this);
			tile.setImageBitmap(tiles[i]);
			this.tilesAll.add(tile);
		}
		/*
		 * Get tiles to display and add them to tilesSolution
		 */
		for (int i = 0; i < jsonInfo.getTilesCountSuche(); i++) {
			// Random indices are drawn until an unchosen one turns up, so the picks are distinct
			// (contains compares views by identity). The loop only ends if getTilesCountSuche does
			// not exceed the tile count.
			Boolean loop = true;
			int rand = 0;
			while (loop) {
				rand = (int) (Math.random() * (double) this.tilesAll.size());
				if (!tilesSolution.contains(this.tilesAll.get(rand))) {
					loop = false;
				}
			}
			tilesSolution.add(this.tilesAll.get(rand));
		}
		/*
		 * Get tiles to solve and add them to tilesShow
		 */
		for (int i = 0; i < jsonInfo.getTilesCountLaufband(); i++) {
			// Same sampling, but from tilesSolution, so band tiles are a subset of the answer
			// grid; getTilesCountLaufband must not exceed getTilesCountSuche.
			Boolean loop = true;
			int rand = 0;
			while (loop) {
				rand = (int) (Math.random() * (double) this.tilesSolution
						.size());
				if (!tilesShow.contains(tilesSolution.get(rand))) {
					loop = false;
				}
			}
			tilesShow.add(tilesSolution.get(rand));
		}
	}

	/**
	 * Builds the start screen: conveyor background, band tiles parked off screen, and the Start
	 * button.
	 */
	private void showLaufband() {
		background = new ImageView(this);
		Bitmap loadedBitmap = BitmapHelper
				.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
						+ helper.hashForLocalPath("graphics/controller/Laufband_SpielHintergrund.png"));
		background.setImageBitmap(loadedBitmap);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		laufendesbandLayout.addView(background, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		for (ListIterator<View> it = tilesShow.listIterator(); it.hasNext();) {
			View aktiv = it.next();
			// Tiles are width/3 squares placed at x = width, just past the right edge, at about
			// 54% of the height; width 600 gives 200 px tiles at x 600.
			laufendesbandLayout.addView(aktiv, width / 3, width / 3);
			aktiv.setX(width);
			aktiv.setY((int) (height / 1.85));

		}
		int[] grad = { Color.rgb(77, 179, 57), Color.rgb(70, 158, 52) };
		startButton = new AMButton(this, grad, 15, 2, Color.rgb(13, 77, 0),
				"Start", Color.WHITE, width / 4, this, width / 2, height / 5,
				20);
		laufendesbandLayout.addView(startButton);
		// Puts the button's left edge a quarter width in, e.g. 150 px for width 600.
		startButton.setX(width / 2 - width / 4);
		startButton.setY((int) (height * 0.55));

		playSound(soundLaufbandSoGehts, true);
	}

	/**
	 * Each band tile has two chained animators: a decelerating slide to the centre and, started
	 * from its end listener, an accelerating slide off the left edge.
	 */
	private void startLaufband() {
		int gap = 0;
		for (ListIterator<View> it = tilesShow.listIterator(); it.hasNext();) {

			final View aktiv = it.next();

			Property<View, Float> propX = View.TRANSLATION_X;
			// Target width/2 - width/6 centres a width/3 tile; width 600 gives 200, so the tile
			// spans 200 to 400.
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(propX,
					width / 2 - width / 6);
			ObjectAnimator anim = new ObjectAnimator();
			this.animations.add(anim);
			// One step lasts 4700/speed ms; speed 2 gives 2350 ms.
			anim.setDuration(4700 / jsonInfo.getSpeed());
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setValues(pvhX);
			anim.setTarget(aktiv);
			gap++;
			// gap counts from 1, so with speed 2 the delays are 2350, 4700 and 7050 ms. A tile's
			// exit starts when its arrival ends, the moment the next tile's arrival begins, so one
			// tile leaves as the next comes in.
			anim.setStartDelay(4700 / jsonInfo.getSpeed() * gap);
			anim.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					playSound(soundWusch, true);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					Property<View, Float> propX1 = View.TRANSLATION_X;
					PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat(
							propX1, -1f * aktiv.getWidth()*2);
					ObjectAnimator anim1 = new ObjectAnimator();
					anim1.setDuration(4700 / jsonInfo.getSpeed());
					anim1.setValues(pvhX1);
					anim1.setInterpolator(new AccelerateInterpolator());
					anim1.setTarget(aktiv);
					anim1.addListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Removal is posted to run after this callback returns. The tile must
							// be detached before animateTilesInSolution adds it again, because a
							// view that still has a parent cannot be added; the 2 s cross-fade
							// runs first.
							aktiv.post(new Runnable() {
								public void run() {
									((ViewManager) aktiv.getParent())
											.removeView(aktiv);
								}
							});
							// Only the last band tile's exit opens the solution, and only while
							// the window has focus.
							if (aktiv == tilesShow.getLast() && hasFocus) {
								showSolution();
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					anim1.start();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			anim.start();

		}
	}

	/**
	 * Cross-fades the background: a 1 s fade-out, a bitmap swap in its end listener, a 1 s
	 * fade-in, then the answer grid is built when the fade-in ends.
	 */
	private void showSolution() {
		/*
		 * Background-Image ausblenden
		 */
		Animation fadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		fadeOut.setDuration(1000);
		fadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Bitmap loadedBitmap = BitmapHelper
						.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
								+ helper.hashForLocalPath("graphics/controller/Laufband_LoesungHintergrund.png"));
				background.setImageBitmap(loadedBitmap);
				Animation fadeIn = AnimationUtils.loadAnimation(
						LaufendesBandActivity.this, android.R.anim.fade_in);
				fadeIn.setDuration(1000);
				fadeIn.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						animateTilesInSolution();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				background.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		background.startAnimation(fadeOut);
	}

	private void animateTilesInSolution() {
		playSound(soundWelcheDingeHastDuGesehen, true);
		tilesClickedInfo = new TextView(this);
		// The counter text box is 76% × 10% of the layout, placed at 12% across (so centred) and
		// 85% down.
		laufendesbandLayout.addView(tilesClickedInfo,
				(int) (width * 0.76), (int) (height * 0.10));
		tilesClickedInfo.setX((int) (width * 0.12));
		tilesClickedInfo.setY((int) (height * 0.85));
		tilesClickedInfo.setGravity(Gravity.CENTER);
		tilesClickedInfo.setText("Du hast 0 von "
				+ jsonInfo.getTilesCountLaufband()
				+ " Pl\u00E4ttchen markiert.");
		tilesClickedInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
		tilesClickedInfo.setTextColor(Color.WHITE);
		adjustTextScale(tilesClickedInfo, (int) (width * 0.76),
				(int) (width * 0.76), (int) (height * 0.10));
		ImageView questText = new ImageView(this);
		Bitmap loadedBitmap = BitmapHelper
				.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
						+ helper.hashForLocalPath("graphics/controller/Laufband_LoesungText.png"));
		questText.setImageBitmap(loadedBitmap);
		// The header image spans the full width at 22% of it in height; the grid's top offset
		// below reuses 0.22 * width so the grid starts beneath it.
		LayoutParams paramsImg = new LayoutParams(width,
				(int) (0.22 * width));
		laufendesbandLayout.addView(questText, paramsImg);

		TextView question = new TextView(this);
		question.setText("Welche Dinge hast du dir gemerkt?");
		question.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (width * 0.80),
				(int) (width * 0.10));
		laufendesbandLayout.addView(question, params);
		question.setY(width / 17);
		question.setX(width / 10);
		question.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5);
		question.setLines(1);
		adjustTextScale(question, params.width, params.width, params.height);

		int spalten;
		Boolean threeColumns = false;
		// Layouts wider than 0.6 width-to-height use six-column cell sizing, narrower ones five;
		// spalten only matters in the branch for more than nine tiles.
		if (((float) this.width / (float) this.height) > 0.60) {
			spalten = 6;
		} else {
			spalten = 5;
		}
		int sizeForCells;
		int rand;
		int abstand;
		int rowCounter;
		int colCounter;
		int tilecenter;
		// More than nine choices: four centred columns of width/spalten cells. With width 600 and
		// height 900 (ratio 0.67, spalten 6): cell 100, abstand 16, rand 8 + 132 = 140, tilecenter
		// (600 - 480) / 2 = 60.
		if (jsonInfo.getTilesCountSuche() > 9) {
			sizeForCells = this.width / spalten;
			rand = (this.width / spalten / spalten) / 2 + (int) (width * 0.22);
			abstand = this.width / spalten / spalten;
			/*
			 * Center a grid of four columns horizontally
			 */
			tilecenter = (this.width - (sizeForCells * 4 + abstand * 5)) / 2;
			rowCounter = 0;
			colCounter = 3;
		} else {
			// Nine or fewer choices: three left-aligned columns of width/4 cells; width 600 gives
			// cell 150, abstand 37 and rand 18 + 132 = 150.
			sizeForCells = this.width / 4;
			rand = (this.width / 4 / 4) / 2 + (int) (width * 0.22);
			abstand = this.width / 4 / 4;
			tilecenter = 0;
			rowCounter = 0;
			colCounter = 2;
			threeColumns = true;
		}
		// All tiles first appear stacked at the grid's top-left corner (abstand, rand) and then
		// slide to their cells.
		for (ListIterator<View> it = tilesSolution.listIterator(); it.hasNext();) {
			View aktiv = it.next();
			LayoutParams paramsTile = new LayoutParams(sizeForCells,
					sizeForCells);
			laufendesbandLayout.addView(aktiv, paramsTile);
			aktiv.setX(abstand);
			aktiv.setY(rand);
		}
		for (ListIterator<View> it = tilesSolution.listIterator(); it.hasNext();) {
			View aktiv = it.next();
			// colCounter counts down, so each row fills from right to left; below 0 it resets to
			// the last column and moves down one row.
			if (colCounter < 0) {

				if (threeColumns) {
					colCounter = 2;
				} else {
					colCounter = 3;
				}
				rowCounter++;
			}
			// Example with four columns, cell 100, abstand 16 and tilecenter 60: the first tile
			// (column 3) goes to x = 16 + 300 + 48 + 60 = 424, y = 140; the fifth (column 3, row
			// 1) goes to y = 140 + 100 + 16 = 256.
			int abstandPropX = abstand + colCounter * sizeForCells
					+ abstand * colCounter;
			int abstandPropY = rand + rowCounter * sizeForCells
					+ abstand * rowCounter;
			colCounter--;

			PropertyValuesHolder animX = PropertyValuesHolder.ofFloat(
					View.TRANSLATION_X, abstandPropX + tilecenter);
			PropertyValuesHolder animY = PropertyValuesHolder.ofFloat(
					View.TRANSLATION_Y, abstandPropY);
			ObjectAnimator objAnim = new ObjectAnimator();
			objAnim.setDuration(2000L);
			objAnim.setValues(animX, animY);
			objAnim.setTarget(aktiv);
			objAnim.start();
			final View tile = aktiv;
			// Returning true also consumes ACTION_DOWN, which is what lets the view receive the
			// ACTION_UP that counts as a tap.
			aktiv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						tileTouched(tile);
					}
					return true;
				}
			});
		}

		int[] grad2 = { Color.rgb(77, 179, 57), Color.rgb(70, 158, 52) };
		correctAmButton = new AMButton(this, grad2, 10, 2, Color.BLACK,
				"Kontrollieren", Color.WHITE, width / 2 / 2, this,
				width / 3, (int) (height * 0.1), 20);
		laufendesbandLayout.addView(correctAmButton, width / 2,
				(int) (height * 0.10));
		correctAmButton.setX(width / 2 - width / 4);
		correctAmButton.setY((int) (height * 0.88));
		// The check button stays hidden until tileTouched sees the mark limit reached.
		correctAmButton.setVisibility(View.GONE);
	}

	/**
	 * Toggles a mark on a solution tile and keeps the counter text and the check button in step
	 * with the number of marks.
	 */
	private void tileTouched(View tile) {
		/*
		 * tilesClicked
		 */
		BandElement baElement = null;
		ListIterator<BandElement> itB = tilesClicked.listIterator();
		playSound(soundKlicksoundA, true);
		while (itB.hasNext()) {
			BandElement bandElement = itB.next();
			if (bandElement.getView() == tile) {
				baElement = bandElement;
			}
		}
		// A new mark is added only below the limit; at the limit, a tap on an unmarked tile only
		// plays the click sound.
		if ((baElement == null)
				&& (tilesClickedCounter < jsonInfo.getTilesCountLaufband())) {
			ImageView icon = new ImageView(this);
			icon.setImageBitmap(BitmapHelper
					.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
							+ helper.hashForLocalPath("graphics/controller/Icon_Gesehen.png")));
			LayoutParams params = new RelativeLayout.LayoutParams(
					tile.getWidth() / 2, tile.getHeight() / 2);
			laufendesbandLayout.addView(icon, params);
			// The icon takes half the tile's size and sits in its lower-left quarter, at the
			// tile's current position.
			icon.setX(tile.getX());
			icon.setY(tile.getY() + (tile.getHeight() / 2));
			tilesClicked.add(new BandElement(icon, tile));
			tilesClickedCounter++;

		} else if (baElement != null) {
			final BandElement ba = baElement;
			ba.getIcon().post(new Runnable() {
				public void run() {
					((ViewManager) ba.getIcon().getParent())
							.removeView(ba.getIcon());
				}
			});
			tilesClicked.remove(baElement);
			tilesClickedCounter--;
		}
		// Reaching the limit swaps the counter text for the Kontrollieren button, and dropping
		// below it reverses the swap. With a limit of 4, three marks show "Du hast 3 von 4", and
		// the fourth mark shows the button.
		if (tilesClickedCounter < jsonInfo.getTilesCountLaufband()) {
			tilesClickedInfo.setText("Du hast "
					+ tilesClickedCounter
					+ " von "
					+ jsonInfo.getTilesCountLaufband()
					+ " Pl\u00E4ttchen markiert.");
			correctAmButton.setVisibility(View.GONE);
			tilesClickedInfo.setVisibility(View.VISIBLE);
		} else {
			tilesClickedInfo.setVisibility(View.GONE);
			correctAmButton.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnolio.luek.view.AMButtonOnClickListener#OnClick(android.view.View
	 * )
	 */
	@Override
	public void OnClick(View view) {
		if (view == startButton) {
			// Hiding the button means the band can be started only once per round.
			startButton.setVisibility(View.GONE);
			playSound(soundKlicksoundA, true);
			startLaufband();
		} else if (view == correctAmButton) {
			playSound(soundKlicksoundA, true);
			correctAmButton.setVisibility(View.GONE);

			// Touch listeners are removed so the marks are frozen. Each solution tile gets one
			// icon: shown and marked is correct and counted, shown and unmarked is missed, unshown
			// and marked is wrong; unshown and unmarked gets none.
			int correct = 0;

			String sound = "";

			ImageView picGuy = new ImageView(this);

			ListIterator<View> itS = tilesSolution.listIterator();
			while (itS.hasNext()) {
				BandElement finElement = null;
				View inSolution = itS.next();
				inSolution.setOnTouchListener(null);
				ListIterator<BandElement> itC = tilesClicked.listIterator();
				while (itC.hasNext()) {
					BandElement bandElement = itC.next();
					if (bandElement.getView() == inSolution) {
						finElement = bandElement;
					}
				}
				if (tilesShow.contains(inSolution) && finElement != null) {
					// korrekt
					ImageView icon = new ImageView(this);
					icon.setImageBitmap(BitmapHelper
							.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
									+ helper.hashForLocalPath("graphics/controller/Icon_Korrekt.png")));
					LayoutParams params = new RelativeLayout.LayoutParams(
							inSolution.getWidth() / 2,
							inSolution.getHeight() / 2);
					laufendesbandLayout.addView(icon, params);
					icon.setX(inSolution.getX());
					icon.setY(inSolution.getY() + (inSolution.getHeight() / 2));
					correct++;
				} else if (tilesShow.contains(inSolution) && finElement == null) {
					// missed
					ImageView icon = new ImageView(this);
					icon.setImageBitmap(BitmapHelper
							.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
									+ helper.hashForLocalPath("graphics/controller/Icon_WaereRichtigGewesen.png")));
					LayoutParams params = new RelativeLayout.LayoutParams(
							inSolution.getWidth() / 2,
							inSolution.getHeight() / 2);
					laufendesbandLayout.addView(icon, params);
					icon.setX(inSolution.getX());
					icon.setY(inSolution.getY() + (inSolution.getHeight() / 2));
				} else if (!tilesShow.contains(inSolution) && finElement != null) {
					// false
					ImageView icon = new ImageView(this);
					icon.setImageBitmap(BitmapHelper
							.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
									+ helper.hashForLocalPath("graphics/controller/Icon_Falsch.png")));
					LayoutParams params = new RelativeLayout.LayoutParams(
							inSolution.getWidth() / 2,
							inSolution.getHeight() / 2);
					laufendesbandLayout.addView(icon, params);
					icon.setX(inSolution.getX());
					icon.setY(inSolution.getY() + (inSolution.getHeight() / 2));
				}
			}
			// Each counted tile is a distinct member of tilesShow, so sternperc stays between 0
			// and 100 and one branch always applies. Integer division: 3 of 4 gives 75 (4 stars),
			// 3 of 5 gives 60 (2 stars), 2 of 5 gives 40 (0 stars).
			int sternperc = (correct * 100) / jsonInfo.getTilesCountLaufband();
			if (sternperc <= 40) {
				sound = soundBelohnung0Sterne;
				picGuy.setImageBitmap(BitmapHelper
						.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
								+ helper.hashForLocalPath("graphics/controller/Laufband_Figur4.png")));
			} else if (sternperc <= 60) {
				sound = soundBelohnung2Sterne;
				picGuy.setImageBitmap(BitmapHelper
						.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
								+ helper.hashForLocalPath("graphics/controller/Laufband_Figur3.png")));
			} else if (sternperc <= 80) {
				sound = soundBelohnung4Sterne;
				picGuy.setImageBitmap(BitmapHelper
						.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
								+ helper.hashForLocalPath("graphics/controller/Laufband_Figur2.png")));
			} else if (sternperc <= 100) {
				sound = soundBelohnung5Sterne;
				picGuy.setImageBitmap(BitmapHelper
						.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
								+ helper.hashForLocalPath("graphics/controller/Laufband_Figur1.png")));
			}

			// The figure, half the width by 60% of the height, starts at x = width and slides to
			// half the width over 1 s after a 2 s delay; the reward sound starts with the slide.
			LayoutParams figurParam = new LayoutParams(
					(int) (width * 0.5), (int) (height * 0.6));
			laufendesbandLayout.addView(picGuy, figurParam);
			picGuy.setX(width);
			picGuy.setY((int) (height * 0.5));

			Property<View, Float> propGuyX = View.TRANSLATION_X;
			PropertyValuesHolder pvhGX = PropertyValuesHolder.ofFloat(propGuyX,
					(int) (width * 0.5));
			ObjectAnimator anim = new ObjectAnimator();
			anim.setDuration(1000);
			anim.setValues(pvhGX);
			anim.setTarget(picGuy);
			anim.setStartDelay(2000);
			final String finalSound = sound;
			anim.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					playSound(finalSound, true);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Only after the figure arrives does a tap on the background lead back to the
					// menu.
					background.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ActivityHelper.fireMenuIntent(relPath,
									LaufendesBandActivity.this, true, helper);
							finish();
						}
					});
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			anim.start();
		}
	}
}
