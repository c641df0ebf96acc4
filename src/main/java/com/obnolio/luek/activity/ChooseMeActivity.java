/*
 * Runs a multiple-choice quiz screen. onCreate loads the task's info.json, shuffles its questions
 * and leaves layout for onWindowFocusChanged, which needs the real view size: calculateBorders,
 * then setupTiles, then setupButtons, in that order, because each uses the fields the one before
 * sets. onAnswerClicked records each answer in solutionReviseMap, advances currentTileIndex and
 * rebuilds the buttons and the optional picture and sound. After the last question,
 * onBeforeCorrectionWorkflowStep checks the answers and uses DelayAnimationTask to turn correct
 * tiles one by one. Step 4 sends the user back through the questions answered wrongly.
 */
package com.obnolio.luek.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.support.ActivityHelper;
import com.obnolio.luek.view.Flip3dAnimation;
import com.obnolio.luek.view.MoveableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import luek.yins.updater.support.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseMeActivity extends TileActivity
{
	private static final String TAG = "ChooseMeActivity";

	/**
	 * Inflated answer area in the lower half of the layout; null when every question has been
	 * answered.
	 */
	private View buttonView = null;
	private Bitmap pictureFrameImage = null;
	/**
	 * Position in shuffledQ and in the tile grid of the question on screen; it equals
	 * tilesToDisplay once all questions are answered.
	 */
	private int currentTileIndex = 0;
	/**
	 * Position among the current answer buttons of the one marked correct, matched against the
	 * clicked button's content description.
	 */
	private int currentCorrectAnswer = -1;
	/**
	 * Container holding the current question picture and its frame; the old one is slid out before
	 * a new one is added.
	 */
	private View pictureView = null;

	/**
	 * Gap between the tile grid and the question area, as a percentage of the layout height.
	 */
	private static final float spacerQaPercent = 2.5f;
	int spacerQa = 0;
	/**
	 * Smallest gap around each tile, as a percentage of the mean of layout width and height.
	 */
	private static final float minBorderPercent = 1.2f;
	int minBorder = 0;
	/**
	 * Space left over after the tiles and minimum borders are placed, spread out by setupTiles and
	 * reused to align buttons and picture.
	 */
	double additionalBorderX = 0;
	double additionalBorderY = 0;
	double tileSize = 0;
	int tilesPerLine = 0;
	int lines = 0;

	int width = 0;
	int height = 0;

	/**
	 * Per tile index: key 0 holds the tile view, and keys 1, 2 and 3 hold its to-do, active and
	 * done bitmaps.
	 */
	private HashMap<Integer, HashMap<Integer, Object>> tileMap;
	private String relPath;
	/**
	 * One flag per tile, true when the last answer given for that question was correct; kept
	 * across focus changes.
	 */
	private boolean[] solutionReviseMap = null;

	private JSONArray tasks;
	/**
	 * The tasks in random order; the tile at index i always shows the question at shuffledQ index
	 * i.
	 */
	private ArrayList<JSONObject> shuffledQ = null;

	private Bitmap [] questionTilesDone = null;
	private Bitmap [] questionTilesActive = null;
	private Bitmap [] questionTilesTodo = null;
	private Bitmap soundBitmap;
	private Bitmap backgroundBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// sdReady and the other fields used here but not declared in this class, such as jsonInfo,
		// helper and random, are inherited from TileActivity.
		if (!sdReady)
		{
			finish();
			ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_sd, getClass().getName()+"\n");
			return;
		}

		Bundle b = getIntent().getExtras();
		if (b == null)
		{
			// fatal + callparams missing
			finish();
			ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing, getClass().getName()+"\n");
			return;
		}
		else if (!b.containsKey("path"))
		{
			ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparammissing, getClass().getName()+"\n");
			finish();
			return;
		}
		relPath = b.getString("path");
		// The local file for tasks/<path>/info.json is found through hashForLocalPath under the
		// storage root.
		jsonInfo = new Info(Config.STORAGE_ROOT+helper.hashForLocalPath("tasks/"+ b.getString("path")+"/info.json"));

		// Only controller type 2 is handled by this screen; any other type, or an empty info file,
		// ends the activity.
		if (jsonInfo.isEmpty() || jsonInfo.getControllerType() != 2)
		{
			// fatal + callparams inconsistent
			ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_callparaminconsistent, getClass().getName()+"\n");
			finish();
			return;
		}
		else
		{
			try
			{
				setTitle(jsonInfo.getTitle());

				try
				{
					tilesToDisplay = jsonInfo.getTilesToDisplay();
					// A missing or zero count falls back to 6 tiles, or fewer if there are fewer
					// questions.
					if (tilesToDisplay == 0) tilesToDisplay = Math.min(6, jsonInfo.getTasks().length());
				}
				catch (Exception e){ tilesToDisplay = 6; }

				tasks = jsonInfo.getTasks();

				shuffledQ = new ArrayList<JSONObject>();
				int ii = 0;
				while (ii < tasks.length())
				{
					JSONObject jO = tasks.getJSONObject(ii++);
					// The index is incremented before it is stored, so originIndex is one-based:
					// the first task gets 1.
					jO.put("originIndex", ii);
					shuffledQ.add(jO);
				}

				// The shuffled order fixes which question each tile stands for for the whole
				// session.
				Collections.shuffle(shuffledQ);
			}
			catch (JSONException e)
			{
				// fatal + json broken
				ActivityHelper.fireErrorIntent(this, R.string.err_title, R.string.err_json, getClass().getName()+"\npath");
				finish();
				return;
			}
		}

		/* display */
		setContentView(R.layout.chooseme);

		correctionTilesVerticalOffsetFraction = 0.5f;
		// nextInt(1) only yields 0, so the frame path is always f1.png.
		int pictureFrame = random.nextInt(1);
		pictureFrameImage = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/picframe/f" + (pictureFrame+1) + ".png"));
		shapeHeader(this, relPath, jsonInfo, true, null);

		/* move away from header */
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.chooseMeLayout);
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
		// Pushes the quiz layout down by a tenth of the display height, leaving room for the
		// header set up by shapeHeader.
		rp.topMargin = (int)(0.1*displayHeight);
	}

	private void addBottomBackgroundTo(RelativeLayout parent)
	{
		// The red bar covers the lowest 26% of the layout; at a height of 800 px it is 208 px
		// tall.
		double bottomHeight = 0.26*parent.getHeight();
		int parentWidth = parent.getWidth();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)bottomHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ShapeDrawable sd = new ShapeDrawable(new RectShape());
		sd.getPaint().setColor(this.getResources().getColor(R.color.luekRed));
		ImageView bottomBar = new ImageView(this);
		bottomBar.setBackground(sd);
		bottomBar.setLayoutParams(lp);
		parent.addView(bottomBar);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// it is okay to add views now ;-)
			soundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT+helper.hashForLocalPath("graphics/icons/sound-button-wide.png"));

			// Everything here runs on every focus gain, because only then does the layout have a
			// real size for calculateBorders. The views of an earlier build are removed first; the
			// answers given so far are kept.
			backgroundView = new ImageView(this);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.chooseMeLayout);
			rl.removeAllViews();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			backgroundBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT+helper.hashForLocalPath("graphics/backgrounds/chooseme.png"));
			backgroundView.setBackground(new BitmapDrawable(backgroundBitmap));
			backgroundView.setLayoutParams(lp);
			// Scaling by 1.1 around the centre makes the background reach 5% beyond each edge of
			// the layout.
			backgroundView.setScaleX(1.1f);
			backgroundView.setScaleY(1.1f);
			rl.addView(backgroundView, lp);
			addBottomBackgroundTo(rl);

			// New arrays are filled on every focus gain, because the bitmaps from the last build
			// may have been recycled after a focus loss.
			questionTilesActive = new Bitmap[tilesToDisplay];
			questionTilesDone = new Bitmap[tilesToDisplay];
			questionTilesTodo = new Bitmap[tilesToDisplay];
			for (int ii = 0; ii < tilesToDisplay; ii++)
			{
				questionTilesTodo[ii] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/multiview/p" + ii + ".png"));
				questionTilesActive[ii] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/multiview/a" + ii + ".png"));
				questionTilesDone[ii] = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT + helper.hashForLocalPath("graphics/multiview/s" + ii + ".png"));
			}
			// Allocated only once, so the marks for answers given so far survive the rebuild.
			if (solutionReviseMap == null) solutionReviseMap = new boolean[tilesToDisplay];

			calculateBorders();
			setupTiles();
			setupButtons();

			// Once every question has been answered, the check is run again to show its result.
			if (currentTileIndex < tilesToDisplay)
			{
				View v = animatePictureIfAvail(currentTileIndex);
				playMediaIfAvail(currentTileIndex, v);
			}
			else onBeforeCorrectionWorkflowStep(2);

			invalidateView();
		}
		else
		{
			// The window lost focus. After one second, tile backgrounds become a placeholder and
			// the tile bitmaps are recycled. The swap comes first so no view keeps drawing a
			// recycled bitmap. On focus gain the bitmaps and views are rebuilt; if the focus is
			// back before the second is over, the new tiles are kept.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					// Focus came back within the second, and the tiles rebuilt on that gain are
					// still in use.
					if (hasWindowFocus()) return;

					// swap tile backgrounds for a placeholder, then release the tile bitmaps
					RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.chooseMeLayout);
					for (Integer ii = 0; ii < relativeLayout.getChildCount(); ii++)
					{
						View v = relativeLayout.getChildAt(ii);
						if (v instanceof MoveableImageView) v.setBackgroundResource(R.drawable.dummytile);
					}

					for (int ii = 0; ii < tilesToDisplay; ii++)
					{
						if (questionTilesTodo[ii] != null)
						{
							questionTilesTodo[ii].recycle();
						}
						if (questionTilesActive[ii] != null)
						{
							questionTilesActive[ii].recycle();
						}
						if (questionTilesDone[ii] != null)
						{
							questionTilesDone[ii].recycle();
						}
					}
				}
			}, 1000);
		}
	}

	/**
	 * use following logic:
	 * <br/> width = n * edge + (n+1) * border + (n+2) * additional
	 * <br/> height = m * edge + (m+1) * border + (m+2) * additional
	 * <br/> => solve for edge, border and additional (assume they are equal) [minimum border has to be given]
	 * <br/> => n and m can be specified (is a function of number of tiles requested)
	 */
	private void calculateBorders()
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.chooseMeLayout);

		width = rl.getWidth();
		height = rl.getHeight();
		// height/100 is integer division before the percentage is applied: a height of 800 gives 8
		// * 2.5 = 20 px.
		spacerQa = new Float(height/100*spacerQaPercent).intValue();

		// Example: width 1280 and height 800 give 2080/200 = 10 (integer division), times 1.2, so
		// a minimum border of 12 px.
		minBorder = new Float((width+height)/200*minBorderPercent).intValue();

		// Rows are wider than tall: 6 tiles give round(sqrt(9)) = 3 per line and ceil(6/3) = 2
		// lines.
		tilesPerLine = new Double(Math.round(Math.sqrt(tilesToDisplay*1.5))).intValue();
		lines = new Double(Math.ceil((double) tilesToDisplay/tilesPerLine)).intValue();

		// The tile edge is the smaller of the fit across the width and the fit into half of the
		// height minus the spacer. With the numbers above: min((1280-12-36)/3 = 410.7,
		// ((800-20)/2-12-24)/2 = 177) = 177.
		double tileSize = Math.min((1.0*width-minBorder-tilesPerLine*minBorder)/tilesPerLine, (1.0*((height-spacerQa)/2-minBorder-lines*minBorder))/lines);

		this.tileSize = tileSize;
		// With the numbers above, additionalBorderX = 1232 - 3*177 = 701 and additionalBorderY =
		// 354 - 2*177 = 0; the limiting direction has no leftover.
		additionalBorderX= (1.0*width-minBorder-tilesPerLine*minBorder) - tilesPerLine*tileSize;
		additionalBorderY = (1.0*((height-spacerQa)/2-minBorder-lines*minBorder)) - lines*tileSize;
	}

	private void setupTiles()
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.chooseMeLayout);

		tileMap = new HashMap<Integer, HashMap<Integer, Object>>();
		int tileIndex = 0;
		// Tiles are numbered row by row, so index = row * tilesPerLine + column. The break stops
		// the last, shorter row once tilesToDisplay tiles exist.
		for (int ii = 0; ii < lines; ii++)
		{
			for (int jj = 0; jj < tilesPerLine; jj++)
			{
				if (tileMap.get(tileIndex) == null) tileMap.put(tileIndex, new HashMap<Integer, Object>());

				double elasticBorderY = 0.35*this.additionalBorderY;
				// Horizontal leftover is shared over tilesPerLine + 1 gaps. Vertically, 35% of the
				// leftover shifts the grid down and 30% is shared between the rows. Example: 701/4
				// = 175.25, so column 1 starts at 12 + 175.25 + 177 + 12 + 175.25 = 551.
				double additionalSpacerX = additionalBorderX/((tilesPerLine-1)+2f);
				double additionalSpacerY = 0.3*additionalBorderY/((lines-1)+2f);
				int absX = new Double(minBorder + additionalSpacerX + jj*tileSize + jj*minBorder + jj*additionalSpacerX).intValue();
				int absY = new Double(minBorder + elasticBorderY + additionalSpacerY + ii*tileSize + ii*minBorder + ii*additionalSpacerY).intValue();

				MoveableImageView tileView = positionNewMoveableView(absX, absY, new Double(tileSize).intValue(), false);
				// The current question's tile is active, answered ones are done, the others to do.
				tileView.setTile((tileIndex == currentTileIndex) ? questionTilesActive[tileIndex]
						: (tileIndex < currentTileIndex || solutionReviseMap[tileIndex]) ? questionTilesDone[tileIndex] : questionTilesTodo[tileIndex]);
				tileMap.get(tileIndex).put(0, tileView);
				tileMap.get(tileIndex).put(1, questionTilesTodo[tileIndex]);
				tileMap.get(tileIndex).put(2, questionTilesActive[tileIndex]);
				tileMap.get(tileIndex).put(3, questionTilesDone[tileIndex]);
				// The tile number picks the entry of solutionTiles used as this tile's solution
				// indicator.
				tileView.setSolutionIndicatorTileNumber(tileIndex);

				if (tilesToDisplay == ++tileIndex) break;
			}
		}
	}

	private void flipOutButtons()
	{
		if (buttonView == null) return;

		// The flip turns around the centre of the button area. Its layout params were set by
		// setupButtons, so they are known before the view is measured.
		final float centerXflip = buttonView.getLayoutParams().width/2.0f;
		final float centerYflip = buttonView.getLayoutParams().height/2.0f;
		// Turns the buttons from face-on to edge-on over 500 ms; fill-after keeps them hidden at
		// -90 degrees.
		Flip3dAnimation rotation = new Flip3dAnimation(0, -90, centerXflip, centerYflip, 0);
		rotation.setDuration(500L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		buttonView.startAnimation(rotation);
	}

	private void flipInButtons()
	{
		if (buttonView == null) return;

		final float centerXflip = buttonView.getLayoutParams().width/2.0f;
		final float centerYflip = buttonView.getLayoutParams().height/2.0f;
		// Reverse of flipOutButtons, taking the view from -90 degrees back to face-on over 1000
		// ms.
		Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerXflip, centerYflip, 500L);
		rotation.setDuration(1000L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		buttonView.startAnimation(rotation);
	}

	private void setupButtons()
	{
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.chooseMeLayout);

        /* cleanup */
		if (buttonView != null) rl.removeView(buttonView);
		// Old buttons are always discarded, so this method can be called once per question and
		// again after a focus rebuild.
		buttonView = null;

		/* rebuild */
		if (currentTileIndex < tilesToDisplay)
		{
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated with attachToRoot false and added below with explicit params, covering the
			// lower half of the layout.
			buttonView = li.inflate(R.layout.chooseme_buttons, rl, false);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height/2);
			lp.leftMargin = 0;
			lp.topMargin = height/2;
			rl.addView(buttonView, lp);

			/* fill */
			try
			{
				// These lookups go through the activity, so the buttons layout must already be
				// added to the view tree.
				RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.chooseMeAnswerButtons);
				TextView questionText = (TextView) findViewById(R.id.chooseMeQuestionText);
				TextView tileText = (TextView) findViewById(R.id.chooseMeTileText);
				JSONObject raw = shuffledQ.get(currentTileIndex);
				questionText.setText(raw.getString("question"));
				try
				{
					tileText.setText(raw.getString("addition"));
				}
				catch (JSONException e) { }
				questionText.setTextSize(80.0f);
				tileText.setTextSize(80.0f);
				adjustTextScale(tileText, 1f, width*0.8f, width/8);
				adjustTextScale(questionText, 1f, width*0.8f, width/8);
				JSONArray answers = raw.getJSONArray("answers");

				int height = this.height/5;
				// Answer buttons share the width left after the grid's outer spacing and their
				// gaps. Example: width 1280, extra spacing 175.25 on each side, 3 answers and
				// minBorder 12 give (1280 - 350.5 - 37) / 3, so 297 px each. The local width and
				// height shadow the fields.
				int width = Double.valueOf((this.width-2.0*additionalBorderX/(this.tilesPerLine-1+2)-(answers.length()*minBorder+1))/(1.0*answers.length())).intValue();

				for (int ii = 0; ii < answers.length(); ii++)
				{
                    final JSONObject jO = answers.getJSONObject(ii);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    double add = 1.0*additionalBorderX/(tilesPerLine-1+2);
                    // Buttons start at the same left inset as the tile grid, with a minBorder gap
                    // before each one.
                    layoutParams.leftMargin = new Double(minBorder*(ii+1) + add + ii*width).intValue();
                    layoutParams.topMargin = minBorder;

					final View answerTile;
					// An answer with a picture becomes an image button loaded from the task
					// folder; otherwise its text goes on a green button.
					if (jO.has("picture"))
					{
						ImageButton ib = new ImageButton(this, null, R.style.ButtonChoose);
						Bitmap pictureBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT+helper.hashForLocalPath("tasks/"+relPath+jO.getString("picture")));
						ib.setImageBitmap(pictureBitmap);
						answerTile = ib;
					}
					else
					{
						Button b = new Button(this, null, R.style.ButtonChoose);
						b.setBackgroundResource(R.drawable.greenphatbutton);
						b.setText(jO.getString("answer"));
						b.setTextSize(128.0f);
						adjustTextScale(b, 1f, width*0.66f, height*0.66f);
						b.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
						b.setTextColor(Color.WHITE);
						answerTile = b;
					}
					// The answer's position is kept as content description and parsed back in
					// onAnswerClicked to compare with currentCorrectAnswer.
					answerTile.setContentDescription(ii+"");

					// If more than one answer is marked correct, the last one wins. An answer
					// without a correct key throws, which the catch below logs, and later answers
					// are not added.
					if (jO.getBoolean("correct")) currentCorrectAnswer = ii;
					answerTile.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onAnswerClicked(answerTile);
						}
					});

					buttonLayout.addView(answerTile, layoutParams);
				}
			}
			catch (JSONException e)
			{
				Log.wtf(TAG, e.getMessage());
			}
		}
	}

	public void onAnswerClicked(View v)
	{
		// After the last answer, clicks do nothing until step 4 sets a question again.
		if (currentTileIndex >= tilesToDisplay) return;

        ((MoveableImageView) tileMap.get(currentTileIndex).get(0)).setSolutionIndicatorTile(
                solutionTiles[((MoveableImageView) tileMap.get(currentTileIndex).get(0)).getSolutionIndicatorTileNumber()]
        );
		((MoveableImageView) tileMap.get(currentTileIndex).get(0)).setTile(
				(Bitmap) tileMap.get(currentTileIndex).get(3)
		);
		// The tile has already been switched to its done image and solution indicator whatever the
		// answer; only this flag records whether the answer was right.
		solutionReviseMap[currentTileIndex] = (currentCorrectAnswer == Integer.parseInt(v.getContentDescription().toString()))? true : false;

		playSound(click1Audio, true);

		/* activate next preamble */
		while (++currentTileIndex < tilesToDisplay && solutionReviseMap[currentTileIndex]) ;
		// The loop above skips tiles already answered correctly, which matters in the second round
		// after step 4, when only wrong answers are asked again.
		if (currentTileIndex < tilesToDisplay)
		{
			((MoveableImageView) tileMap.get(currentTileIndex).get(0)).setTile(
					(Bitmap) tileMap.get(currentTileIndex).get(2)
			);
		}

		if (currentTileIndex >= tilesToDisplay)
		{
			animatePictureIfAvail(null);
			// The picture of the last question slides out before the correction sequence starts.
			fireSolutionWorkflowPart2();
		}
		else
		{
			/* setup buttons */
			setupButtons();

			/* picture & sound (if any) */
			View imageView = animatePictureIfAvail(currentTileIndex);
			playMediaIfAvail(currentTileIndex, imageView);
		}
	}

	@Override
	protected void onBeforeCorrectionWorkflowStep(int stepNr)
	{
		switch (stepNr)
		{
			case 2:
				// The solution counts as correct only if every tile in tileMap has its flag set; a
				// single wrong answer makes it false.
				solutionPossible = true;
				solutionCorrect = true;
				for (Integer ii : tileMap.keySet())
				{
					if (!solutionReviseMap[ii]) solutionCorrect = false;
				}
				Log.w(TAG, "solution possible/correct: "+solutionPossible+" / "+solutionCorrect);
				// The task turns the correct tiles and then passes 9 for an all-correct result or
				// 3 otherwise, which decides the follow-up workflow call.
				new DelayAnimationTask().execute(solutionCorrect? 9 : 3);
				break;

			case 3:
			{
				flipOutButtons();
				break;
			}

			case 4:
			{
				// Turns the correct tiles again and reports 5 when done, while the wrong tiles are
				// reset below at once.
				new DelayAnimationTask().execute(5 /*afterWards*/);

				for (Integer ii : tileMap.keySet())
				{
					if (!solutionReviseMap[ii])
					{
						/* wrong one found */
						solutionPossible = false;
						currentTileIndex = Math.min(ii, currentTileIndex);

						((MoveableImageView) tileMap.get(ii).get(0)).setTile(
								(Bitmap) tileMap.get(ii).get(1)
						);
						playSound(bloppAudio, true);
					}
				}
				/* activate next preamble */
				currentTileIndex = -1;
				while (++currentTileIndex < tilesToDisplay && solutionReviseMap[currentTileIndex]) ;
				// The search restarts at -1, so the first question answered wrongly becomes
				// current and the later wrong ones follow in onAnswerClicked.
				if (currentTileIndex < tilesToDisplay)
				{
					((MoveableImageView) tileMap.get(currentTileIndex).get(0)).setTile(
							(Bitmap) tileMap.get(currentTileIndex).get(2)
					);
				}
				setupButtons();

				/* picture & sound (if any) */
				View imageView = animatePictureIfAvail(currentTileIndex);
				playMediaIfAvail(currentTileIndex, imageView);

				// setupButtons built a fresh button view, which now flips in from edge-on; the old
				// view flipped out in step 3 has been removed.
				flipInButtons();
			} break;

			// These steps need no work in this screen.
			case 5: break;
			case 6: break;
			case 7: break;
			case 8: break;

			case 9:
			{
				flipOutButtons();
				break;
			}
		}
	}

	private void playMediaIfAvail(final int index, View imageView)
	{
		// Only questions with a sound key play anything. Its path is relative to the task folder,
		// and a tap on the shown picture replays it.
		if (shuffledQ.get(index).has("sound"))
		{
			try
			{
				playMedia("tasks/"+ relPath + shuffledQ.get(index).getString("sound"));
				if (imageView != null)
				{
					imageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							try
							{
								playMedia("tasks/"+ relPath + shuffledQ.get(index).getString("sound"));
							}
							catch (JSONException e){;}
						}
					});
				}
			}
			catch (JSONException e){;}
		}
	}

	/**
	 * this method is called in two situations: notify new picture (index != null); remove picture (index == null)
	 *
	 * @param index picture-number
	 */
	protected View animatePictureIfAvail(Integer index)
	{
		final RelativeLayout rl = (RelativeLayout) findViewById(getBaseLayOutId());
		if (pictureView != null)
		{
			final View oldPicture = pictureView;
			// The old picture slides off to the right over 250 ms. The removal is posted to the
			// layout rather than done inside the animation callback.
			TranslateAnimation slideOut = new TranslateAnimation(0, rl.getWidth(), 0, 0);
			slideOut.setDuration(250L);
			slideOut.setFillAfter(true);
			slideOut.setInterpolator(new AccelerateInterpolator());
			slideOut.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					rl.post(new Runnable()
					{
						@Override
						public void run()
						{
							rl.removeView(oldPicture);
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});
			oldPicture.startAnimation(slideOut);
		}

		// A null index only removes the current picture, as after the last question.
		if (index == null) return null;

		Bitmap pictureBitmap = null;
		try
		{
			File imageFile = new File(Config.STORAGE_ROOT+helper.hashForLocalPath("tasks/"+relPath+shuffledQ.get(index).getString("picture")));
			// A picture file that does not exist clears pictureView so that no picture is shown.
			if (!imageFile.exists())
			{
				pictureView = null;
				return null;
			}
			pictureBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT+helper.hashForLocalPath("tasks/"+relPath+shuffledQ.get(index).getString("picture")));
		}
		catch (JSONException e){ ; }

		if (pictureBitmap != null)
		{
			ImageView pictureFrameHolder = new ImageView(this);
			pictureFrameHolder.setImageBitmap(pictureFrameImage);

			ImageView pictureView = new ImageView(this);
			// The field holds a container with the picture and the frame. The frame is added after
			// the picture, so it is drawn over it.
			this.pictureView = new RelativeLayout(this);
			pictureView.setBackgroundDrawable(new BitmapDrawable(getResources(), pictureBitmap));
			if (shuffledQ.get(index).has("sound"))
			{
				// For a sound question the picture becomes the background and the sound icon is
				// drawn over it, hinting that a tap replays the sound.
				pictureView.setImageBitmap(soundBitmap);
				pictureView.setBackgroundDrawable(new BitmapDrawable(getResources(), pictureBitmap));
			}
			else
			{
				pictureView.setImageDrawable(new BitmapDrawable(getResources(), pictureBitmap)); // if not sound
			}

			// The frame width is the layout width minus four minimum borders and the grid's
			// horizontal leftover; the picture is 90% of that. Example: 1280 - (48 + 701) = 531
			// for the frame and 477 for the picture.
			int rlWidth = new Double(rl.getWidth()-(4*minBorder+additionalBorderX)).intValue();
			int rlPictureWidth = new Double(rlWidth*0.9).intValue();

			RelativeLayout.LayoutParams lpPicture = new RelativeLayout.LayoutParams(rlPictureWidth, Float.valueOf(rlPictureWidth*0.95f*(1.f*pictureView.getDrawable().getIntrinsicHeight()/pictureView.getDrawable().getIntrinsicWidth())).intValue());
			RelativeLayout.LayoutParams lpHolder = new RelativeLayout.LayoutParams(rlWidth, Float.valueOf(rlWidth*(1.f*pictureFrameHolder.getDrawable().getIntrinsicHeight()/pictureFrameHolder.getDrawable().getIntrinsicWidth())).intValue());
			// Both parts are centred across the width and in the upper half. With the numbers
			// above the frame starts at 24 + 350 = 374 px and the picture at 374 + 27 = 401 px.
			lpPicture.leftMargin = ((rlWidth-rlPictureWidth)/2)+new Double(2*minBorder+(1f/2)*additionalBorderX).intValue();
			lpHolder.leftMargin =  new Double(2*minBorder+(1f/2)*additionalBorderX).intValue();
			lpPicture.topMargin = Math.max(0, (((height/2)-lpPicture.height)/2));
			lpHolder.topMargin = Math.max(0, (((height/2)-lpHolder.height)/2));

			((RelativeLayout) this.pictureView).addView(pictureView, lpPicture);
			((RelativeLayout) this.pictureView).addView(pictureFrameHolder, lpHolder);

			// The container spans the whole layout, so its children's margins are measured from
			// the layout's own edges.
			rl.addView(this.pictureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rl.getHeight()));

           /* animate */
			TranslateAnimation slideIn = new TranslateAnimation(-rl.getWidth(), 0, 0, 0);
			slideIn.setDuration(500L);
			slideIn.setFillAfter(true);
			slideIn.setInterpolator(new AccelerateInterpolator());
			this.pictureView.startAnimation(slideIn);

			// Returns the inner image view, not the container, so playMediaIfAvail attaches the
			// replay click to the picture itself.
			return pictureView;
		}
		return null;
	}

	@Override
	protected String getRelPath()
	{
		return relPath;
	}

	@Override
	protected int getBaseLayOutId()
	{
		return R.id.chooseMeLayout;
	}

	private class DelayAnimationTask extends AsyncTask<Integer/*param*/, Integer/*progress*/, Integer/*result-param to post*/>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			// On a worker thread each tile costs 125 ms, turned or not, plus a final 666 ms; 6
			// tiles give 6*125 + 666 = 1416 ms before the result is posted.
			for (Integer ii : tileMap.keySet())
			{
				if (solutionReviseMap[ii])
				{
					publishProgress(ii);
				}
				try
				{
					Thread.sleep(125L);
				}
				catch (InterruptedException e) { ; }
			}
			// final gap
			try
			{
				Thread.sleep(666L);
			}
			catch (InterruptedException e) { ; }
			// The step code passed in is handed back unchanged to onPostExecute.
			return params[0];
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Progress updates run on the UI thread, so tile views may be changed here. A tile
			// already turned is left as it is. A tile built anew on a focus gain gets its solution
			// tile here, as the one it replaced got it when its question was answered.
			MoveableImageView tileView = (MoveableImageView) tileMap.get(values[0]).get(0);
			if (!tileView.isViewTurned())
			{
				tileView.setSolutionIndicatorTile(solutionTiles[tileView.getSolutionIndicatorTileNumber()]);
				tileView.applyRotation();
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the UI thread once the delay is over and dispatches the code to the workflow
			// part it names; other codes do nothing.
			if (result.equals(3)) fireSolutionWorkflowPart3();
			else if (result.equals(5)) fireSolutionWorkflowPart5();
			else if (result.equals(9)) fireSolutionWorkflowPart9();
		}
	}

	/**
	 * Tile drag-and-drop callbacks do nothing in this screen; onTileDropped returns null.
	 */
	@Override
	public Integer[] onTileDropped(MoveableImageView tile){ return null; }

	@Override
	public void onTileTouched(MoveableImageView tile){ ; }

	@Override
	public void onTileDragged(MoveableImageView tile){ ; }

	/**
	 * Left empty; onWindowFocusChanged still calls it after each rebuild.
	 */
	@Override
	public void invalidateView(){ ; }
}
